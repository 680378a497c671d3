/*
 * Builds QR code bitmaps with ZXing, optionally with a logo in the centre. The encoder's bit
 * matrix is turned into black and white ARGB pixels, and overlayLogo then paints a white rounded
 * box and the logo over the middle, scaled to one fifth of the code's width. Encoding errors are
 * thrown as WriterException; logo drawing errors leave no bitmap.
 */
package com.norteno.dahai.tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.util.ArrayMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

public class QrCodeUtils {

    /**
     * Given in the logo's own pixel units, so after scaling the space around the logo shrinks or
     * grows with the logo.
     */
    private static final float LOGO_PADDING = 16f;

    public static Bitmap createQrCode(String content, int size) throws WriterException {
        return createQrCodeWithLogo(content, size, null);
    }

    /**
     * 生成带Logo的二维码
     *
     * @param content 二维码内容
     * @param size    二维码大小
     * @param logo    二维码中心logo
     * @return 带Logo的二维码Bitmap
     * @throws WriterException
     */
    public static Bitmap createQrCodeWithLogo(String content, int size, Bitmap logo) throws WriterException {
        // UTF-8 lets non-ASCII text be encoded, level M error correction leaves room for the logo
        // to cover part of the code, and margin 0 removes the white quiet zone.
        Map<EncodeHintType, Object> hints = new ArrayMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 0);
        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bitMatrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints);
        // Pixels are stored row by row, so module (x, y) goes to index y * size + x; set modules
        // become opaque black and the rest opaque white.
        int[] pixels = new int[size * size];

        for (int x = 0; x < size; ++x) {
            for (int y = 0; y < size; ++y) {
                if (bitMatrix.get(x, y)) {
                    pixels[y * size + x] = 0xff000000;
                } else {
                    pixels[y * size + x] = 0xffffffff;
                }
            }
        }

        Bitmap qrCodeBitmap = null;

        // A bitmap is only built for a positive size; reaching this point with size 0 returns
        // null.
        if (size > 0) {
            qrCodeBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            qrCodeBitmap.setPixels(pixels, 0, size, 0, 0, size, size);

            if (logo != null) {
                qrCodeBitmap = overlayLogo(qrCodeBitmap, logo);
            }
        }

        return qrCodeBitmap;
    }

    /**
     * 绘制带Logo的二维码bitmap
     *
     * @param qrCode 二维码bitmap
     * @param logo   Logo bitmap
     * @return 带Logo的二维码
     */
    private static Bitmap overlayLogo(Bitmap qrCode, Bitmap logo) {
        // A null QR code gives null, a null or zero-size logo returns the code unchanged, and a
        // zero-size code or an exception while drawing gives null.
        Bitmap qrCodeWithLogo = null;

        if (qrCode != null) {
            if (logo != null) {
                int qrCodeWidth = qrCode.getWidth();
                int qrCodeHeight = qrCode.getHeight();

                int logoWidth = logo.getWidth();
                int logoHeight = logo.getHeight();

                if (qrCodeWidth != 0 && qrCodeHeight != 0) {
                    if (logoWidth != 0 && logoHeight != 0) {
                        Paint whitePaint = new Paint();
                        whitePaint.setColor(Color.WHITE);
                        whitePaint.setAntiAlias(true);
                        whitePaint.setStyle(Paint.Style.FILL);

                        //For Normal Logo/QRCode, the rate is ((qrCodeWidth / 5) / logoWidth)
                        float logoScale = 1.0f * qrCodeWidth / 5 / logoWidth;

                        qrCodeWithLogo = Bitmap.createBitmap(qrCodeWidth, qrCodeHeight, Bitmap.Config.ARGB_8888);

                        try {
                            //start to draw bitmap's canvas
                            Canvas canvas = new Canvas(qrCodeWithLogo);
                            canvas.drawBitmap(qrCode, 0, 0, null);
                            // Scaling around the code's centre means coordinates centred before
                            // scaling stay centred: in the example, the logo box from 150 to 350
                            // maps to 200 to 300.
                            canvas.scale(logoScale, logoScale, qrCodeWidth / 2, qrCodeHeight / 2);

                            //start to draw white background
                            RectF rectF = new RectF((qrCodeWidth - logoWidth) / 2 - LOGO_PADDING,
                                    (qrCodeHeight - logoHeight) / 2 - LOGO_PADDING,
                                    (qrCodeWidth + logoWidth) / 2 + LOGO_PADDING,
                                    (qrCodeHeight + logoHeight) / 2 + LOGO_PADDING);
                            canvas.drawRoundRect(rectF, 20f, 20f, whitePaint);

                            //start to draw logo to qrCode's center
                            canvas.drawBitmap(logo,
                                    (qrCodeWidth - logoWidth) / 2,
                                    (qrCodeHeight - logoHeight) / 2,
                                    null);

                            canvas.save(Canvas.ALL_SAVE_FLAG);
                            canvas.restore();
                        } catch (Exception e) {
                            e.getStackTrace();
                            qrCodeWithLogo = null;
                        }
                    } else {
                        qrCodeWithLogo = qrCode;
                    }

                }
            } else {
                qrCodeWithLogo = qrCode;
            }
        }
        return qrCodeWithLogo;
    }

}
