/*
 * Checks that TileEffectProcessor.createStyledTile turns an opaque RGB_565 bitmap into an
 * ARGB_8888 one of the same size. It must keep the centre pixel and leave the corners outside its
 * rounded clip wholly or partly transparent.
 */
package online.obvavio.vkhsliderpuzzle.ui

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TileEffectProcessorTest {

    @Test
    fun styledTileKeepsTheSourceSizeAndPixelsInsideItsRoundedClip() {
        // RGB_565 has no alpha channel, so the ARGB_8888 result shows a conversion happened.
        val source = Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565)
        source.eraseColor(Color.RED)

        val styled = TileEffectProcessor.createStyledTile(source)

        assertEquals(Bitmap.Config.ARGB_8888, styled.config)
        assertEquals(40 to 30, styled.width to styled.height)
        assertEquals(Color.RED, styled.getPixel(20, 15))
        // The corner lies outside the rounded clip, so the tile does not cover it.
        assertNotEquals(Color.RED, styled.getPixel(0, 0))
        assertNotEquals(255, Color.alpha(styled.getPixel(0, 0)))
    }
}
