/*
 * Keeps up to seven decoded page images as GL textures keyed by page number, decoding each page
 * from the page list directly, with a decryption key, or from inside a zip. loadPage decodes and
 * uploads on the calling thread. loadPageAsync decodes on a new thread and hands the bitmap to
 * queueTexture, which uploads it on the GLSurfaceView render thread. Both paths end in storePage,
 * which evicts the page farthest to one side once the map is full. The shared loading flag lets
 * only one load run at a time, and releaseAll refuses to clear while a background decode is
 * running.
 */
package jp.co.brinevik.xplayer1.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLSurfaceView;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;
import java.util.TreeMap;

import jp.co.brinevik.xplayer1.content.BookmarkItem;
import jp.co.brinevik.xplayer1.content.ZipImageLoader;
import jp.co.brinevik.xplayer1.jsonlist.PagedList;
import jp.co.brinevik.xplayer1.utility.BitmapLoader;
import jp.co.brinevik.xplayer1.utility.TextureRenderer;

public final class PageCache {
	
	/**
	 * このクラス内で利用する、ページのファイルリスト
	 */
	private PagedList	book	= null;
	
	/**
	 * 暗号化されたファイルの復号に使う値
	 */
	private String	decryptionKey	= null;
	
	/**
	 * Passed to BitmapFactory as inSampleSize, so 1 decodes at full size and the value 4 set by
	 * setSampleSize decodes a quarter of each dimension.
	 */
	private int sampleSize = 1;
	
	/**
	 * ロード中フラグ
	 */
	private boolean	loading			= false;
	
	/**
	 * True from the start of loadPageAsync until its worker thread has queued the upload;
	 * releaseAll returns false without releasing anything while it is set.
	 */
	boolean	asyncLoading	= false;
	
	/**
	 * キャッシュ PageNumber base.
	 */
	private TreeMap	pages;
	
	private GLSurfaceView	glSurfaceView;
	
	private TextureRenderer	textureRenderer;
	
	/**
	 * Sets only the page list and key; the texture renderer and GL view stay null and are set only
	 * by the four-argument constructor.
	 */
	public PageCache(PagedList book, String decryptionKey) {
		pages = new TreeMap();
		this.book = book;
		this.decryptionKey = decryptionKey;
	}
	
	PageCache(TextureRenderer textureRenderer, GLSurfaceView glSurfaceView, PagedList book, String decryptionKey) {
		this.glSurfaceView = glSurfaceView;
		this.textureRenderer = textureRenderer;
		pages = new TreeMap();
		this.book = book;
		this.decryptionKey = decryptionKey;
	}
	
	// ----------------------------------------------------------------------------------
	
	/**
	 * 画像ファイルから Bitmap を作成する
	 * 
	 * @param inZip
	 *            true のときは zip 内の画像として読み込む
	 * @return 失敗時は null
	 */
	private Bitmap decodeImage(final String realPath, String zipName, final boolean inZip) {
		// Any OutOfMemoryError or other exception leaves bitmap null, so the method returns null
		// instead of throwing; out of memory also requests a garbage collection.
		Bitmap bitmap = null;
		try {
			File f = new File(realPath);
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			// 圧縮率
			options.inSampleSize = this.sampleSize;
			
			options.inPurgeable = true;
			
			// inZip comes from the list's isMore flag in decodePage; the zip name, entry path and
			// key all go to ZipImageLoader along with the same options.
			if (inZip) {
				ZipImageLoader zipImageLoader = new ZipImageLoader(zipName,
						realPath, decryptionKey);
				bitmap = zipImageLoader.decode(options);
			} else {
				if (null == decryptionKey) {
					// Without a decryptionKey the file is decoded with no options, so sampleSize is
					// not applied.
					bitmap = BitmapLoader.decodeBitmap(f, null, null);
				} else {
					bitmap = BitmapLoader.decodeDogFile(f, decryptionKey, options);
				}
			}
			
		} catch (OutOfMemoryError e) {
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private void releaseTexture(PageTexture texture) {
		textureRenderer.deleteTexture(texture.textureIds);
	}
	
	public final void setSampleSize() {
		sampleSize = 4;
	}
	
	/**
	 * 指定したページを読み込む
	 * 
	 * @param index
	 *            ページ
	 * */
	public final void loadPage(int index) {
		// Returns at once if another load, synchronous or asynchronous, is still in progress, so a
		// request can be skipped without notice.
		if (loading) {
			return;
		}
		loading = true;
		// Decoding and upload both run on the calling thread; the renderer calls this from its GL
		// callbacks.
		Bitmap bmp = decodePage(index);
		
		PageTexture pt = textureRenderer.loadTexture(bmp);
		this.storePage(index, pt);
		loading = false;
	}
	
	public final void queueTexture(final int index, final Bitmap bitmap) {
		// queueEvent runs the upload on the GL render thread; loading stays true until it runs,
		// which blocks further loads.
		glSurfaceView.queueEvent(new Runnable() {
			public final void run() {
				PageTexture pt = textureRenderer.loadTexture(bitmap);
				storePage(index, pt);
				loading = false;
			}
		});
	}
	
	/**
	 * テクスチャをキャッシュに保持する。上限を超える場合は端のページを解放する
	 * 
	 * @param index
	 * @param imgTex
	 */
	public final void storePage(int index, PageTexture imgTex) {
		
		if (imgTex != null) {
			imgTex.page = index;
			// Below seven entries the page is simply added; if that index is already cached, put
			// replaces the map entry.
			if (pages.size() < 7) {
				pages.put(index, imgTex);
			} else {
				
				// Finds the lowest and highest cached page numbers; -1 in both marks that nothing
				// has been seen yet.
				int minKey = -1;
				int maxKey = -1;
				for (PageTexture pt : getPageList()) {
					// first
					if (maxKey == -1 && minKey == -1) {
						maxKey = minKey = pt.page;
					} else {
						maxKey = maxKey < pt.page ? pt.page : maxKey;
						minKey = minKey > pt.page ? pt.page : minKey;
					}
				}
				
				// 新しいページより後ろがあれば最後のページ、無ければ最初のページを解放
				maxKey = maxKey >= index ? maxKey : minKey;
				
				// Example: with pages 3 to 9 cached, storing 10 evicts 3 because nothing lies
				// beyond 10, while storing 2 evicts 9.
				PageTexture pt = (PageTexture) pages.get(maxKey);
				if (pt != null) {
					releaseTexture(pt);
				}
				
				pages.remove(maxKey);
				pages.put(index, imgTex);
			}
		}
		
		// Both load paths end here, so this clears the flag even when the texture was null and
		// nothing was stored.
		loading = false;
	}
	
	public final TreeMap getPages() {
		return pages;
	}
	
	/**
	 * メインスレッド外で 指定したページを読み込む
	 * 
	 * @param index
	 *            ページ
	 * */
	public final void loadPageAsync(final int index) {
		if (loading) {
			return;
		}
		asyncLoading = true;
		loading = true;
		Thread thread = new Thread(new Runnable() {
			public final void run() {
				Bitmap bitmap = decodePage(index);
				queueTexture(index, bitmap);
				// Cleared once the upload is queued but before it runs; loading stays true until
				// storePage runs on the GL thread.
				asyncLoading = false;
			}
		});
		thread.start();
	}
	
	/**
	 * ------------------------------------------------------------------------------------------------------
	 * Bitmap ファイルを取得。
	 * 
	 * @param index
	 * @return 範囲外なら null
	 */
	public final Bitmap decodePage(int index) {
		// The list's next-URL value is passed as the zip name and its isMore flag chooses zip
		// decoding, the same for every index.
		if (index >= 0 && book.size() > index) {
			BookmarkItem bookmark = (BookmarkItem) book.get(index);
			String path = bookmark.getPath();
			String nextUrl = book.getNextUrl();
			boolean more = book.isMore();
			return decodeImage(path, nextUrl, more);
		} else {
			return null;
		}
	}
	
	/**
	 * キャッシュマップを配列形式でビュアーに返却する
	 */
	public final ArrayList<PageTexture> getPageList() {
		ArrayList<PageTexture> source = new ArrayList<PageTexture>();
		// TreeMap iteration gives ascending page order, which is reversed when pages read right to
		// left: keys 2, 3, 4 give 4, 3, 2.
		for (Object key : pages.keySet()) {
			PageTexture pt = (PageTexture) pages.get(key);
			source.add(pt);
		}
		if (PageRenderer.right2left) {
			ArrayList<PageTexture> reversed = new ArrayList<PageTexture>();
			for (int i = 0; i < source.size(); i++) {
				reversed.add(source.get(source.size() - i - 1));
			}
			source = reversed;
		}
		return source;
	}
	
	public final boolean isLoading() {
		return loading;
	}
	
	public final boolean hasPage(int i) {
		// Checks only that the index lies within the page list, not that the page is cached.
		return i >= 0 && book.size() > i ? true : false;
	}
	
	/**
	 * ロードされている画像ファイルをすべて解放
	 * 
	 * @return 非同期読み込み中で解放できなかった場合は false
	 * */
	public final boolean releaseAll() {
		boolean succeed = false;
		
		// While a background decode runs, nothing is released and false is returned, so a page
		// jump retries on a later frame.
		if (!this.asyncLoading) {
			if (pages != null && pages.size() > 0) {
				Set<Integer> keys = (Set<Integer>) pages.keySet();
				for (Integer key : keys) {
					PageTexture pt = (PageTexture) pages.get(key);
					if (pt != null) {
						releaseTexture(pt);
					}
				}
			}
			pages.clear();
			succeed = true;
		}
		return succeed;
	}
	
}
