/*
 * Texture data plus a page number and the four edges of where it is placed; the public fields are
 * set by whoever builds it.
 */
package jp.co.brinevik.xplayer1.render;

/**
 * A page's texture with its page number and the place PageRenderer lays it out at.
 */
public class PageTexture extends TextureInfo {
	public int page;
	public float left;
	public float top;
	public float right;
	public float bottom;
}
