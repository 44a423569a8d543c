/*
 * Holds one page's image for GL drawing. setRect and setBitmap only store the layout and a pending
 * bitmap. draw, on the GL thread, turns that bitmap into a texture and paints it as a four-vertex
 * strip. All of these share the object's lock, so a draw never sees a half-made update.
 * dropTexture only forgets the reference, so after a new GL context the page stays blank until
 * setBitmap is called again.
 */
package jp.co.brinevik.xplayer1.curl;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.brinevik.xplayer1.render.PageTexture;
import jp.co.brinevik.xplayer1.utility.TextureRenderer;

/**
 * One page for CurlRenderer: the page bitmap as a texture on a flat quad, fitted with its aspect
 * ratio into the page rectangle it is given (GL units, top above bottom).
 */
public final class CurlPage {

	private final RectF rect = new RectF();
	/**
	 * Where the image sits across the rectangle: 0 at its left edge, 1 at its right edge.
	 */
	private float anchor = 0.5F;
	private Bitmap bitmap = null;
	private boolean bitmapChanged = false;
	private PageTexture texture = null;
	private final FloatBuffer vertices = floatBuffer();
	private final FloatBuffer texCoords = floatBuffer();

	private static FloatBuffer floatBuffer() {
		// Room for 8 floats of 4 bytes each, x and y for four corners, direct and in native order
		// so GL can read it.
		return ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}

	final synchronized void setRect(RectF pageRect, float anchor) {
		rect.set(pageRect);
		this.anchor = anchor;
	}

	/**
	 * The bitmap becomes the page's texture at the next draw, on the GL thread; null empties the
	 * page. A bitmap still waiting there is recycled.
	 */
	final synchronized void setBitmap(Bitmap bitmap) {
		if (this.bitmap != null) {
			this.bitmap.recycle();
		}
		this.bitmap = bitmap;
		bitmapChanged = true;
	}

	/**
	 * Forgets the texture, which went with the GL context it was made in.
	 */
	final synchronized void dropTexture() {
		texture = null;
	}

	public float getWidth() {
		return rect.width();
	}

	public float getHeight() {
		return rect.top - rect.bottom;
	}

	public synchronized void draw(GL10 gl) {
		// Texture work waits for draw because GL calls need the GL thread; the old texture is
		// deleted before the new one is loaded.
		if (bitmapChanged) {
			TextureRenderer textureRenderer = new TextureRenderer(gl);
			if (texture != null) {
				textureRenderer.deleteTexture(texture.textureIds);
			}
			// loadTexture recycles the bitmap.
			texture = textureRenderer.loadTexture(bitmap);
			bitmap = null;
			bitmapChanged = false;
		}
		if (texture == null) {
			return;
		}

		// The image keeps its aspect ratio inside the rect. Example: a 200x100 rect with an
		// 800x600 image gives scale min(0.25, 0.1667) = 0.1667, so the quad is 133.3 by 100.
		float scale = Math.min(getWidth() / texture.originalWidth, getHeight() / texture.originalHeight);
		float w = texture.originalWidth * scale;
		float h = texture.originalHeight * scale;
		// Spare width is split by anchor: in the example, 66.7 spare units; anchor 0 puts the
		// image flush left, 0.5 centres it, 1 puts it flush right. Spare height is always split
		// evenly.
		float left = rect.left + (getWidth() - w) * anchor;
		float top = rect.top - (getHeight() - h) / 2.0F;
		// Corners go top-left, bottom-left, top-right, bottom-right, and texCoords follow the same
		// order; position(0) rewinds so GL reads from the first value.
		vertices.put(new float[] {left, top, left, top - h, left + w, top, left + w, top - h}).position(0);
		// The image fills only the top-left part of the square texture.
		float s = (float) texture.originalWidth / texture.size;
		float t = (float) texture.originalHeight / texture.size;
		texCoords.put(new float[] {0, 0, 0, t, s, 0, s, t}).position(0);

		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture.textureIds[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertices);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoords);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
}
