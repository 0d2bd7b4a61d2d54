/*
 * Loads a logo image from a raw resource, checks an MD5 digest of its decoded bytes against a
 * fixed value, and draws it at 60% opacity over a camera cutout. Construction throws when the
 * digest does not match. positionAroundCutout must then be called with the cutout rectangle while
 * the view is attached to a CameraView; it sets the drawable's bounds and invalidates, and onDraw
 * paints the drawable inside those bounds.
 */
package io.anyline.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;

import at.bravalia.anyline.R;
import at.bravalia.anyline.camera.CameraView;
import at.bravalia.anyline.util.DimensUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class LogoOverlayView extends View {
    private final BitmapDrawable drawable;
    RectF cutoutBounds;
    private android.graphics.Rect bounds;
    private final int drawableHashCode;

    LogoOverlayView(Context context) {
        super(context);
        final InputStream inputStream = context.getResources().openRawResource(R.raw.al_d6f3e042d13f4cc06b77dbdb2d2dcebaf46326e6);
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int read;
        // Reads the resource in chunks of up to 7137 bytes, appending each chunk to buffer.
        byte[] data = new byte[7137];
        try {
            while ((read = inputStream.read(data, 0, data.length)) != -1) {
                buffer.write(data, 0, read);
            }
            buffer.flush();
            buffer.close();
            inputStream.close();
        } catch (IOException ignored) {/*ignore*/}

        data = Base64.decode(data,0);
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

        drawable = new BitmapDrawable(context.getResources(), bitmap);
        drawableHashCode = System.identityHashCode(drawable);

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            final byte[] b = md.digest();
            // BigInteger(1, b) treats the digest as positive and toString(16) drops leading zeros,
            // so a digest starting with byte 0x0a gives 31 hex digits; %32s left-pads with a space
            // that becomes '0'.
            final String s = new BigInteger(1,b).toString(16);
            final String p = "3733dfb0f3fbcaad7ee369b33e2296ad";
            // A mismatch, or a platform without MD5, aborts construction with a RuntimeException.
            if (!String.format("%32s",s).replace(' ','0').equals(p)) {
                throw new RuntimeException();
            }
        } catch (NoSuchAlgorithmException ignored) {
            throw new RuntimeException();
        }

        setAlpha(0.6f);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }

    /**
     * By default the logo is 150 dp wide, with its height set by the image's aspect ratio, and
     * sits one padding below the cutout, right-aligned half a padding inside its right edge.
     * Example: dPadding 16, iW 300, a 3:1 image (iH 100), cutout (100, 200, 500, 400), parent 1000
     * tall: iT 416, iR 492, the logo fits below, bounds (192, 416, 492, 516).
     */
    final void positionAroundCutout(RectF cutoutBounds) {
        this.cutoutBounds = cutoutBounds;
        final int dPadding = DimensUtil.getPixFromDp(getContext(), 8);
        final int dHalfPadding = dPadding / 2;

        final int iWidth = Math.round(cutoutBounds.right - cutoutBounds.left);
        final int iHeight = Math.round(cutoutBounds.bottom - cutoutBounds.top);
        // The cast requires the parent to be a CameraView.
        final CameraView parent = (CameraView) getParent();
        final int iParrentHeight = parent.getHeight();

        final float fLogoRatio = (float)drawable.getIntrinsicWidth() / (float)drawable.getIntrinsicHeight();

        int iW = DimensUtil.getPixFromDp(getContext(), 150);
        int iH = Math.round(( (float)iW) / fLogoRatio);
        int iT = Math.round(cutoutBounds.bottom + dPadding);
        int iR = Math.round(cutoutBounds.right - dHalfPadding);

        // Logo wider than the cutout: center it on the cutout and keep it within the parent
        if (iW > iWidth) {
            // Cutout center plus half the logo width centers the logo; cutout 100..300 with iW 300
            // gives iR 350 and left 50.
            final int iRtemp = Math.round(Math.round(cutoutBounds.right-(iWidth/2))+(iW/2));
            iR = iRtemp > parent.getRight() ? Math.round(parent.getRight() - dHalfPadding) : iRtemp;

            if ((iR - iW) < parent.getLeft()) {
                iR = Math.round(parent.getLeft() + dHalfPadding + iW);
            }
        }

        final boolean bFitsBelow = (((iT + iH + dPadding) <= iParrentHeight));

        final boolean bRoomLeft = iWidth>=(iW+dHalfPadding);
        // Inside placement needs a cutout as wide as the logo plus half a padding and at least
        // three logo heights tall.
        final boolean bTall = iHeight>=(iH*3);

        // No room below: place it inside the bottom of the cutout if it fits there
        if (!bFitsBelow && bRoomLeft && bTall) {
            iT = Math.round(cutoutBounds.bottom-iH-dHalfPadding);
        }

        // Otherwise place it above the cutout if there is room
        else if (!bFitsBelow) {
            // Moves above only if the logo's top would stay below the parent's top; otherwise iT
            // keeps the below-cutout value.
            iT = (cutoutBounds.top-(iH+dHalfPadding)) > parent.getTop() ? Math.round(cutoutBounds.top-(iH+dHalfPadding)) : iT;
        }

        final int iBottom = iT+iH;
        int iLeft = iR-iW;

        // Keep the logo right of the parent's left edge
        if (iLeft <= parent.getLeft()) {
            iR = parent.getLeft() + dHalfPadding + iW;
            iLeft = parent.getLeft()+dHalfPadding;
        }

        // logo view
        drawable.setBounds(iLeft,iT,iR,iBottom);

        // helper
        this.bounds = new Rect(iLeft,iT,iR,iBottom);

        // redraw screen
        invalidate();
    }
}
