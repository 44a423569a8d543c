/*
 * Declares a subclass that inherits all behavior of ComicGLSurfaceViewActivity unchanged.
 */
package jp.co.brinevik.xplayer1;

public class ComicGLSurfaceTabletViewActivity extends ComicGLSurfaceViewActivity {}
