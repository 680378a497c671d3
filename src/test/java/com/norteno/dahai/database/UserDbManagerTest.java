/*
 * Checks that UserDbManager stores one signed-in user through save, replace and clear, always
 * rereading from the database rather than from the cached user. The helper user builds a bean with
 * one VIP row per subject. reload clears the static cache by reflection before each read, so every
 * assertion sees what the database actually stored.
 */
package com.norteno.dahai.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.norteno.dahai.model.db.UserBean;
import com.norteno.dahai.model.db.VipInfoBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserDbManagerTest {

    /**
     * Builds an unsaved user whose VIP rows all share one expire value, so the reread can be
     * compared against it. With no subjects the VIP list is empty, not null.
     */
    private static UserBean user(int uid, String token, int... subjects) {
        UserBean user = new UserBean();
        user.setUid(uid);
        user.setDahaiToken(token);
        List<VipInfoBean> vips = new ArrayList<>();
        for (int subject : subjects) {
            VipInfoBean vip = new VipInfoBean();
            vip.setSubject(subject);
            vip.setExpire(2000000000);
            vips.add(vip);
        }
        user.setVipinfo(vips);
        return user;
    }

    /** Drops the cached user, as a new process would, and reads the user and its VIP rows back from the database. */
    private static UserBean reload(UserDbManager db) throws Exception {
        // Field.set with a null target works only for a static field, so this relies on
        // currentUser being static. Without clearing it, getCurrentUser could hand back the cached
        // object and the database would go untested.
        Field cache = UserDbManager.class.getDeclaredField("currentUser");
        cache.setAccessible(true);
        cache.set(null, null);
        return db.getCurrentUser();
    }

    @Test
    public void savesUserWithVipRowsReplacesItByAnotherUidAndClears() throws Exception {
        UserDbManager db = UserDbManager.getInstance(RuntimeEnvironment.getApplication());
        db.saveUser(user(1, "token-1", 1, 2));
        UserBean stored = reload(db);
        assertEquals("token-1", stored.getDahaiToken());
        assertEquals(2, stored.getVipinfo().size());
        assertEquals(2000000000, stored.getVipinfo().get(1).getExpire());

        db.saveUser(user(2, "token-2", 3));
        stored = reload(db);
        // Saving uid 2 after uid 1 leaves one row in total, so saveUser replaces rather than adds.
        // A VIP size of 1 shows that uid 1's two VIP rows did not carry over.
        assertEquals(1, db.count());
        assertEquals(2, stored.getUid());
        assertEquals(1, stored.getVipinfo().size());
        assertEquals(3, stored.getVipinfo().get(0).getSubject());

        db.clear();
        assertNull(reload(db));
    }
}
