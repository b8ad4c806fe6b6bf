/*
 * Turns a bitmap into a new bitmap of the same size, with a blurred drop shadow, the image clipped
 * to a rounded rectangle, and light and dark gradient bands along its edges. createStyledTile
 * draws the shadow first. drawBeveledTile then clips the canvas, paints the image, and has
 * drawBevelEffect paint the bands inside that clip before the clip is restored. Every size and
 * strength comes from one TileEffect, and no state is kept between calls.
 */
package online.obvavio.vkhsliderpuzzle.ui

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader

class TileEffectProcessor {

    /**
     * Sizes are in pixels, and intensities are fractions of full alpha. With the defaults, the
     * highlight alpha is 51 and the shadow alpha is 76 (0.3 × 255 = 76.5, truncated).
     * shadowIntensity sets both the drop shadow and the bottom and right bands.
     */
    data class TileEffect(
        val bevelWidth: Float = 4f,
        val shadowIntensity: Float = 0.3f,
        val highlightIntensity: Float = 0.2f,
        val cornerRadius: Float = 2f
    )

    companion object {
        fun createStyledTile(
            bitmap: Bitmap,
            effect: TileEffect = TileEffect()
        ): Bitmap {
            val width = bitmap.width
            val height = bitmap.height

            // Twice the bevel width, truncated to Int; the defaults give 8, so the shadow offsets
            // use 4.
            val padding = (effect.bevelWidth * 2).toInt()

            // The output has no margin around the source, so any shadow drawn beyond width ×
            // height is cut off.
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)

            drawShadow(canvas, width, height, effect, padding)
            // The tile is not offset: its bitmap and bevel gradients start at the origin, and its
            // bevel bands must lie inside the output.
            drawBeveledTile(canvas, bitmap, effect, 0)

            return result
        }

        private fun drawShadow(
            canvas: Canvas,
            width: Int,
            height: Int,
            effect: TileEffect,
            padding: Int
        ) {
            val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb((255 * effect.shadowIntensity).toInt(), 0, 0, 0)
                maskFilter = BlurMaskFilter(effect.bevelWidth, BlurMaskFilter.Blur.NORMAL)
            }

            // padding / 2 uses integer division before it is added to the float bevel. With the
            // defaults, this rect runs from (4, 8) to (width + 8, height + 8), down and right of
            // the tile.
            val shadowRect = RectF(
                effect.bevelWidth,
                effect.bevelWidth + padding / 2,
                width + effect.bevelWidth + padding / 2,
                height + effect.bevelWidth + padding / 2
            )

            canvas.drawRoundRect(shadowRect, effect.cornerRadius, effect.cornerRadius, shadowPaint)
        }

        private fun drawBeveledTile(
            canvas: Canvas,
            bitmap: Bitmap,
            effect: TileEffect,
            padding: Int
        ) {
            val tileRect = RectF(
                padding / 2f,
                padding / 2f,
                padding / 2f + bitmap.width,
                padding / 2f + bitmap.height
            )

            val clipPath = Path().apply {
                addRoundRect(tileRect, effect.cornerRadius, effect.cornerRadius, Path.Direction.CW)
            }

            // The save count is restored in finally, so the rounded clip does not stay on the
            // canvas even if drawing throws.
            val saveCount = canvas.save()
            canvas.clipPath(clipPath)

            try {
                // The source and destination rects are both the full bitmap at the origin, so the
                // image is drawn unscaled. It covers the shadow wherever its pixels are opaque
                // inside the clip.
                canvas.drawBitmap(
                    bitmap,
                    Rect(0, 0, bitmap.width, bitmap.height),
                    Rect(0, 0, bitmap.width, bitmap.height),
                    null
                )

                // This runs while the clip is still active, so the bands are also rounded at the
                // corners.
                drawBevelEffect(canvas, bitmap.width, bitmap.height, effect, padding)

            } finally {
                canvas.restoreToCount(saveCount)
            }
        }

        private fun drawBevelEffect(
            canvas: Canvas,
            width: Int,
            height: Int,
            effect: TileEffect,
            padding: Int
        ) {
            val bevel = effect.bevelWidth
            val offsetX = padding / 2f
            val offsetY = padding / 2f

            val highlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // A point's place on this diagonal gradient is (x + y) / (2 × bevel), clamped.
                // With a bevel of 4, the highlight is fully transparent once x + y reaches 8, for
                // example at (8, 0).
                shader = LinearGradient(
                    0f, 0f, bevel, bevel,
                    Color.argb((255 * effect.highlightIntensity).toInt(), 255, 255, 255),
                    Color.argb(0, 255, 255, 255),
                    Shader.TileMode.CLAMP
                )
            }

            // The top and left bands overlap in a bevel × bevel square, which is painted twice.
            val topLeftBevel = RectF(offsetX, offsetY, offsetX + width, offsetY + bevel)
            canvas.drawRect(topLeftBevel, highlightPaint)

            val leftBevel = RectF(offsetX, offsetY, offsetX + bevel, offsetY + height)
            canvas.drawRect(leftBevel, highlightPaint)

            val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // The alpha is strongest at (width, height) and fades to zero at (width − bevel,
                // height − bevel), so the darkening stays near the bottom-right corner.
                shader = LinearGradient(
                    width.toFloat(), height.toFloat(),
                    width.toFloat() - bevel, height.toFloat() - bevel,
                    Color.argb((255 * effect.shadowIntensity).toInt(), 0, 0, 0),
                    Color.argb(0, 0, 0, 0),
                    Shader.TileMode.CLAMP
                )
            }

            // This is the full-width bottom band. It overlaps the right band in the bottom-right
            // square, which is darkened twice.
            val bottomRightBevel = RectF(
                offsetX,
                offsetY + height - bevel,
                offsetX + width,
                offsetY + height
            )
            canvas.drawRect(bottomRightBevel, shadowPaint)

            val rightBevel = RectF(
                offsetX + width - bevel,
                offsetY,
                offsetX + width,
                offsetY + height
            )
            canvas.drawRect(rightBevel, shadowPaint)
        }
    }
}
