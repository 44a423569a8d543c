/*
 * Public-field record with no behaviour. CurlPage divides originalWidth and originalHeight by size
 * for its texture coordinates.
 */
package jp.co.brinevik.xplayer1.render;

/**
 * A GL texture made by TextureRenderer.loadTexture: its id, the side of the square it was
 * uploaded as, and the size of the image, which sits in the square's top-left corner.
 */
public class TextureInfo {
	public int[] textureIds;
	public float width;
	public float height;
	public int size;
	public int originalWidth;
	public int originalHeight;
}
