// Stand-in for the Umeng push tag manager: no push service, so tags are not kept and callbacks never fire.
package com.umeng.message.tag;

import com.umeng.message.common.inter.ITagManager;

public class TagManager {

    public void add(TCallBack callBack, String... tags) {
    }

    public void reset(TCallBack callBack) {
    }

    public interface TCallBack {
        void onMessage(boolean isSuccess, ITagManager.Result result);
    }
}
