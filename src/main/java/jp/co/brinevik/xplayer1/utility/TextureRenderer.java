/*
 * Turns Bitmaps into square power-of-two OpenGL ES 1.0 textures and draws them as quads in pixel
 * coordinates. setupScreen must run first, because it sets the projection, vertex and
 * texture-coordinate arrays, blending and texturing that drawTexture relies on. loadTexture
 * shrinks any image whose side would need more than 1024 and pads the result into the top-left of
 * a square bitmap. It then uploads that bitmap and returns a PageTexture, whose GL name
 * deleteTexture frees later. Every call goes through the GL10 given to the constructor, so each
 * must run while that context is current.
 */
package jp.co.brinevik.xplayer1.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

import jp.co.brinevik.xplayer1.render.PageTexture;
import jp.co.brinevik.xplayer1.render.TextureInfo;

public final class TextureRenderer
{
	private GL10 gl;
	private int[] clearColor = {0,0,0,255};
	private static final float vertexCoords[] = {0,0, 0,-1, 1,0, 1,-1};
	private static final float texCoords[] = {0,0, 0,1, 1,0, 1,1};
	private float[] vertexScratch = new float[32*3*8];
	private float[] colorScratch = new float[32*4*8];

	
	/**
	 * Largest texture side allowed; both dimensions of a source image are capped to it.
	 */
	private static final int MAX_BITMAP_WIDTH = 1024;

	
	public TextureRenderer(GL10 openGl) {
		gl = openGl;
	}
	
	
	/**
	 * Draws the source at its own size in the top-left corner of a new ARGB canvas and leaves the
	 * rest transparent; on out-of-memory it recycles the source and returns null.
	 */
	private static Bitmap drawOntoBitmap(Bitmap srcBmp, int width, int height)
	{
		Bitmap outBmp = null;
		try {
			outBmp = Bitmap.createBitmap(width,
					height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			ErrorToast.showImageLoadError();
			if (srcBmp != null) srcBmp.recycle();
			System.gc();
			e.printStackTrace();
			return null;
		}
		Canvas canvas = new Canvas(outBmp);
		BitmapDrawable srcDrawable = new BitmapDrawable(srcBmp);
		srcDrawable.setBounds(0, 0, srcBmp.getWidth(), srcBmp.getHeight());
		srcDrawable.draw(canvas);
		return outBmp;
	}
	
	/**
	 * GL reads vertex data from native memory, hence a direct buffer in native byte order, rewound
	 * so drawing starts at the first coordinate.
	 */
	private static FloatBuffer toFloatBuffer(float[] coords) {
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(coords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer floatBuf = byteBuf.asFloatBuffer();
		floatBuf.put(coords);
		floatBuf.position(0);
		return floatBuf;
	}
	
	
	private static Bitmap scaleDownBitmap(Bitmap srcBmp)
	{
		float w = srcBmp.getWidth();
		float h = srcBmp.getHeight();
		if (w <= MAX_BITMAP_WIDTH && h <= MAX_BITMAP_WIDTH) {
			return srcBmp;
		}
		Bitmap resBmp = null;
		
		// r scales the longer side to 1024, and wr and hr both equal r; a 2048x1536 image becomes
		// 1024x768.
		float r = (w > h) ? (float)MAX_BITMAP_WIDTH / w : (float)MAX_BITMAP_WIDTH / h;
		float wr = (w * r) / w;
		float hr = (h * r) / h;
		Matrix matrix = new Matrix();
		matrix.postScale(wr, hr);
		int width = (int)w;
		int height = (int)h;
		
		try {
			resBmp = Bitmap.createBitmap(srcBmp, 0, 0, width, height, matrix, true);
			Canvas resCanvas = new Canvas(resBmp);
			BitmapDrawable resBmpDrawable = new BitmapDrawable(resBmp);
			resBmpDrawable.setBounds(0, 0, resBmp.getWidth(), resBmp.getHeight());
			resBmpDrawable.draw(resCanvas);
			// The source is recycled only on success; on failure it is left alone and null is
			// returned.
			srcBmp.recycle();
		} catch (OutOfMemoryError e) {
			ErrorToast.showImageLoadError();
			e.printStackTrace();
			return null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			return null;
		}
		return resBmp;
	}
	

	public PageTexture loadTexture(Bitmap srcBitmap) {
		if (srcBitmap == null) return null;

		int w = srcBitmap.getWidth();
		int h = srcBitmap.getHeight();
		// i becomes the smallest power of two from 32 upward that holds the longer side; 600x800
		// gives 1024, while 1500x900 gives 2048 and so goes through scaling.
		int s = (w > h) ? w : h; // works if both width and height are equal
		int i = 32;
		while (s > i)
			i *= 2;
		
		Bitmap bitmap = srcBitmap;		
		if (MAX_BITMAP_WIDTH < i) {
			bitmap = scaleDownBitmap(srcBitmap);
			i = MAX_BITMAP_WIDTH;
		}
		
		if (bitmap == null) return null;
		

		Bitmap texBitmap = drawOntoBitmap(bitmap, i, i);
		if (texBitmap == null) {
			return null;
		}
		
		
		// Create Texture.
		int[] textureIds = new int[1];
		
		gl.glGenTextures(1, textureIds, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, texBitmap, 0);
		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
		
		PageTexture textureInfo = new PageTexture();
		textureInfo.textureIds = textureIds;
		// width and height give the image's size within the size-by-size texture, taken after any
		// scaling.
		textureInfo.width = bitmap.getWidth();
		textureInfo.height = bitmap.getHeight();
		textureInfo.size = i;
		textureInfo.originalWidth = bitmap.getWidth();
		textureInfo.originalHeight = bitmap.getHeight();
		
		// On success the caller's srcBitmap ends up recycled, either here or inside
		// scaleDownBitmap, so it must not be used afterwards.
		bitmap.recycle();
		texBitmap.recycle();
		
		return textureInfo;
	}


	public void clearScreen() {
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	}

	
	public void setupScreen(int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// The centred orthographic view is shifted so the origin sits at the top-left corner with
		// y pointing up; drawTexture negates y, so callers pass downward screen offsets.
		gl.glOrthof(-width/2, width/2, -height/2, height/2, -100, 100);
		gl.glTranslatef(-width/2, height/2, 0);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		
	    // The unit quad runs from (0,0) to (1,-1), that is right and down, and its texture
	    // coordinates put texel row 0 at the top.
	    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(vertexCoords));
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
	    gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(texCoords));
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

	    gl.glEnable(GL10.GL_TEXTURE_2D);
	    
	    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glEnable(GL10.GL_BLEND);

	    gl.glEnable(GL10.GL_POINT_SMOOTH);

	}
	
	
	public void drawTexture(TextureInfo textureInfo, float x, float y) {
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureInfo.textureIds[0]);
	    gl.glVertexPointer(2, GL10.GL_FLOAT, 0, toFloatBuffer(vertexCoords));
	    
	    gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
	    
		gl.glPushMatrix();
		gl.glTranslatef(x, -y, 0);
		// Scaling by size stretches the unit quad over the whole padded texture, so the image
		// appears at width by height pixels in the top-left and the padding stays transparent.
		gl.glScalef(textureInfo.size, textureInfo.size, 1);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glPopMatrix();
	}

	public void deleteTexture(int[] textureIds) {
		gl.glDeleteTextures(1, textureIds, 0);
	}

}
