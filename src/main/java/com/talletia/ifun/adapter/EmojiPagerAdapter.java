/*
 * Shows emoji in pages of a ViewPager. Each page is a GridView built on demand in instantiateItem
 * and backed by its own EmojiGridAdapter over one inner list of pages. The page View itself is the
 * key object, which is why isViewFromObject compares by identity and destroyItem removes that
 * view. Taps are passed to an optional OnEmojiClickListener with the page index and the index
 * within the page.
 */
package com.talletia.ifun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.List;

public class EmojiPagerAdapter extends PagerAdapter {

	private OnEmojiClickListener listener;
	/**
	 * Each instantiateItem overwrites this, so it refers to the adapter of the most recently
	 * created page only.
	 */
	private EmojiGridAdapter emojiAdapter;
	private Context context;
	private List<List<Integer>> pages = new ArrayList<>();
	/**
	 * Defaults to 8. It is read when a page is instantiated, so setColumns affects only pages
	 * created afterwards.
	 */
	private int columns = 8;
	
	public interface OnEmojiClickListener {
		/**
		 * page is the ViewPager page index, and position is the cell index inside that page's
		 * grid.
		 */
		void onEmojiClick(AdapterView<?> parent, int page, int position);
	}

	public EmojiPagerAdapter(Context context, List<List<Integer>> pages) {
		this.context = context;
		this.pages = pages;
	}
	
	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setOnEmojiClickListener(OnEmojiClickListener listener) {
		this.listener = listener;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		GridView grid = new GridView(context);
        // A transparent selector hides the default highlight drawn on a pressed cell.
        grid.setSelector(new ColorDrawable(Color.TRANSPARENT));
        grid.setNumColumns(columns);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position1, long id) {
				// The listener is read at click time, so a listener set after pages exist still
				// receives taps, and a null listener ignores them.
				if (listener != null) {
					// The outer position is the captured page index and position1 is the tapped
					// cell. Tapping cell 3 on page 1 reports (1, 3).
					listener.onEmojiClick(parent, position, position1);
				}
			}
		});
        emojiAdapter = new EmojiGridAdapter(context, pages.get(position));
        grid.setAdapter(emojiAdapter);
        container.addView(grid);
        return grid;
	}

}
