/*
 * Fits an image into a view inside a margin, keeping its aspect ratio and centring it. It then
 * maps view coordinates back to image coordinates and tests points against the fitted rectangle.
 */
package com.bratelio.fuzzy;

final class TouchPreviewTransform {
    float scale = 1f;
    float left;
    float top;
    float width;
    float height;

    /**
     * Example: a 1000x500 view with margin 10 and a 200x100 image gives scale min(4.9, 4.8) = 4.8,
     * size 960x480, left 20, top 10. On false, the previous fields are kept.
     */
    boolean fit(float viewWidth,
                float viewHeight,
                float imageWidth,
                float imageHeight,
                float margin) {
        if (imageWidth <= 0f || imageHeight <= 0f || viewWidth <= margin * 2f
                || viewHeight <= margin * 2f) {
            return false;
        }
        scale = Math.min((viewWidth - margin * 2f) / imageWidth,
                (viewHeight - margin * 2f) / imageHeight);
        width = imageWidth * scale;
        height = imageHeight * scale;
        left = (viewWidth - width) * 0.5f;
        top = (viewHeight - height) * 0.5f;
        return true;
    }

    float sourceX(float viewX) {
        return (viewX - left) / scale;
    }

    float sourceY(float viewY) {
        return (viewY - top) / scale;
    }

    boolean contains(float viewX, float viewY) {
        return viewX >= left
                && viewY >= top
                && viewX <= left + width
                && viewY <= top + height;
    }
}
