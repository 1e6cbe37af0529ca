/*
 * Pools reusable BufferedImage buffers so callers can borrow one at least as large as they need
 * and hand it back. get scans pooled entries from the newest down, removes the first compatible
 * one, optionally resets its pixels, and records the requested size; otherwise it allocates a new
 * padded image. Entry.release returns the entry through putBack, which evicts the oldest entries
 * first to stay within the limit. The shared Instance holds one pool, and get and putBack
 * synchronize on it.
 */
package com.sencha.util;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

public class ImagePool {
	public static final ImagePool Instance = new ImagePool();

	// -- Public methods --

	public class Entry {
		public Entry clear() {
			int width = _image.getWidth();
			_image.setRGB(
				0, 0,
				width,
				_image.getHeight(),
				_clear,
				0,
				width
			);
			return this;
		}

		public int getCurrentHeight() {
			return _height;
		}

		public int getCurrentWidth() {
			return _width;
		}

		public BufferedImage getImage() {
			return _image;
		}

		public boolean isCompatible(int w, int h) {
			return (w <= _image.getWidth()) && (h < _image.getHeight());
		}

		public boolean isCompatible(int w, int h, int type) {
			return isCompatible(w,h) && (type == _image.getType());
		}

		public void release() {
			putBack(this);
		}

		// -- Private implementation --

		private Entry(int w, int h, int type) {
			_image = new BufferedImage(w, h, type);

			// Snapshots the new image's initial pixels, so clear() restores that starting state
			// rather than filling with a fixed colour.
			_clear = _image.getRGB(0, 0, w, h, null, 0, w);
		}

		private Entry init(int w, int h) {
			// The backing image may be larger than requested; these fields record the area the
			// current borrower asked for.
			_width = w;
			_height = h;

			return this;
		}

		private final BufferedImage _image;

		private int[]               _clear;

		private int                 _width;
		private int                 _height;
	}

	public synchronized Entry get(
		int                  w,
		int                  h,
		int                  type
	) {
		/*
		 * Reuse the most recently pooled entry that is large enough and of the
		 * requested type; otherwise allocate a new image with its size rounded up
		 * to the next multiple of the granularity.
		 */
		Entry         ent;

		int                   n = _pool.size();

		while (n-- > 0) {
			ent = _pool.get(n);
			if (ent.isCompatible(w,h,type)) {
				_pool.remove(n);
				if (_autoClear) {
					ent.clear();
				}
				return ent.init(w, h);
			}
		}

		final int granularity = getGranularity();

		// Example: w = 250 with granularity 100 gives (2 + 1) * 100 = 300, and w = 300 gives 400.
		// A new image therefore always exceeds the request by 1 to granularity pixels in each
		// dimension.
		final int aw = ((w / granularity) + 1) * granularity;
		final int ah = ((h / granularity) + 1) * granularity;
		ent = new Entry(aw, ah, type);
		return ent.init(w, h);
	}

	public Entry get(int w, int h) {
		return get(w, h, _imageType);
	}

	public boolean getAutoClear() {
		return _autoClear;
	}

	public void setAutoClear(boolean b) {
		_autoClear = b;
	}

	public int getGranularity() {
		return _granularity;
	}

	public void setGranularity(int granularity) {
		_granularity = granularity;
	}

	public int getImageType() {
		return _imageType;
	}

	public void setImageType(int type) {
		_imageType = type;
	}

	/**
	 * @return the maximum number of entries kept in the pool
	 * @see #setLimit
	 */
	public int getLimit() {
		return _limit;
	}

	/**
	 * @param limit the limit to set
	 * @see #getLimit
	 */
	public void setLimit(int limit) {
		_limit = limit;
	}

	// -- Private implementation --

	private synchronized void putBack(Entry ent) {
		while (_pool.size() >= _limit) {
			// Index 0 holds the oldest entry, since get prefers entries from the end of the list.
			_pool.remove(0);
		}
		_pool.add(ent);
	}

	private List<Entry>         _pool = new ArrayList<>();
	private boolean             _autoClear;
	private int                 _granularity = 100;
	private int                 _imageType = BufferedImage.TYPE_INT_ARGB;
	private int                 _limit = 2;
}
