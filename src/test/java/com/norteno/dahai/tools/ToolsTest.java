package com.norteno.dahai.tools;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ToolsTest {

    @Test
    public void playerTimeAndPriceFormats() {
        assertEquals("01:23", DateUtils.formatDuration(83000));
        assertEquals("01:02:03", DateUtils.formatDuration(3723000));
        assertEquals(" ¥ 10.0", PriceFormatter.formatPrice(10f).toString());
    }

    @Test
    public void qrCodeReadsBackItsContent() throws Exception {
        String url = "http://127.0.0.1/pay?order_id=42";
        Bitmap bitmap = QrCodeUtils.createQrCode(url, 300);
        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(url, new QRCodeReader().decode(image).getText());
    }
}
