/*
 * Shows a paged grid of emoji images from the biaoqing array, with a delete icon beside the pager,
 * and turns a picked emoji into text carrying an image span. The constructor inflates the layout,
 * splits the resource ids into pages, and hands those pages to EmojiPagerAdapter, which a
 * CirclePageIndicator follows. Grid clicks come back through onEmojiClick and go on to the
 * listener set with setOnEmojiClickListener. Delete clicks go to the listener set with
 * setEmojiDelClickListener. getEmojiSpannable builds a "[@NNN]" code for a pick and draws the
 * matching drawable over that code.
 */
package com.talletia.ifun.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.talletia.ifun.R;
import com.talletia.ifun.adapter.EmojiPagerAdapter;
import com.talletia.ifun.application.App;
import com.talletia.ifun.base.utils.CommonUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Description:表情对话框
 */
public class EmojiView extends RelativeLayout implements View.OnClickListener, EmojiPagerAdapter.OnEmojiClickListener {

    private ViewPager mVpEmoji;
    private ImageView ivEmojiDel;
    /**
     * Pages of drawable resource ids, one inner list per ViewPager page. initData fills it once,
     * and the adapter is built from it.
     */
    private List<List<Integer>> emojiResId = new ArrayList<>();
    private EmojiPagerAdapter adapter;
    private CirclePageIndicator circlePageIndicator;
    private EmojiPagerAdapter.OnEmojiClickListener onEmojiClickListener;
    //一页行数
    private int rowNum = 3;
    //一行列数
    private int columnNum = 8;

    /**
     * String form of the biaoqing array. It is loaded on the first opSpannableBuilder call and
     * reused to map a code number to a drawable name.
     */
    private List<String> faceList;
    private View.OnClickListener emojiDelClickListener;

    public EmojiView(Context context) {
        this(context, null);
    }

    public EmojiView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaches the inflated layout to this view, so the findViewById calls in initView find
        // its children.
        View view = LayoutInflater.from(context).inflate(R.layout.view_emoji, this, true);
        // initData must run first, because initView builds the adapter from emojiResId and that
        // list would still be empty otherwise.
        initData();
        initView(view);
    }

    private void initData() {
        ArrayList<Integer> resId = getEmojiResId();
        int size = rowNum * columnNum;
        ArrayList<Integer> item = null;
        // 每页留出一个位置给删除按钮
        for (int i = 0; i < resId.size(); i++) {
            // A page takes size - 1 entries so that one grid cell stays free. With 3 rows of 8,
            // size - 1 is 23, so indexes 0, 23 and 46 open new pages, and 50 ids give pages of 23,
            // 23 and 4.
            if (i % (size - 1) == 0) {
                item = new ArrayList<Integer>();
                item.add(resId.get(i));
                emojiResId.add(item);
                continue;
            }
            // item is never null here, because index 0 always takes the branch above and opens the
            // first page.
            item.add(resId.get(i));
        }
    }

    private void initView(View v) {
        mVpEmoji = (ViewPager) v.findViewById(R.id.vp_emoji);
        circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        ivEmojiDel = (ImageView) findViewById(R.id.iv_emoji_del);
        ivEmojiDel.setOnClickListener(this);
        adapter = new EmojiPagerAdapter(getContext(), emojiResId);
        adapter.setColumns(columnNum);
        adapter.setOnEmojiClickListener(this);
        mVpEmoji.setAdapter(adapter);
        circlePageIndicator.setViewPager(mVpEmoji);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int emojiHeight = getHeight();
        // The rows share the view height minus a fixed 50 dp, and each row gets a third of it. The
        // delete icon takes one cell: that row height, and the screen width divided by 8 columns.
        int delIconHeight = emojiHeight - CommonUtils.dpToPx(getContext(), 50.0F);
        int h2 = delIconHeight / rowNum;
        setEmojiDelSize(CommonUtils.getScreenWidth(App.getApplication()) / columnNum, h2);
    }

    private void setEmojiDelSize(int w, int h) {
        ViewGroup.LayoutParams layoutParams = ivEmojiDel.getLayoutParams();
        // With no layout params, the icon size is left unchanged.
        if (layoutParams != null) {
            layoutParams.width = w;
            layoutParams.height = h;
            ivEmojiDel.setLayoutParams(layoutParams);
        }
    }

    public void computerEmojiDelSize(int w, int h) {
        // Same cell sizing as onSizeChanged, but from a width and height the caller gives instead
        // of the screen width and this view's height.
        setEmojiDelSize(w / columnNum, (h - CommonUtils.dpToPx(getContext(), 50.0F)) / rowNum);
    }

    private ArrayList<Integer> getEmojiResId() {
        // Reads each entry of the biaoqing array as a resource id. An entry that is not a resource
        // yields 0.
        TypedArray emojiArray = getResources().obtainTypedArray(R.array.biaoqing);
        ArrayList<Integer> resId = new ArrayList<>();
        for (int i = 0; i < emojiArray.length(); i++) {
            resId.add(emojiArray.getResourceId(i, 0));
        }
        // The TypedArray is recycled once read and is not used after this.
        emojiArray.recycle();
        return resId;
    }

    @Override
    public void onEmojiClick(AdapterView<?> parent, int position, int resId) {
        if (onEmojiClickListener != null) {
            onEmojiClickListener.onEmojiClick(parent, position, resId);
        }
    }

    public void setOnEmojiClickListener(EmojiPagerAdapter.OnEmojiClickListener onEmojiClickListener) {
        this.onEmojiClickListener = onEmojiClickListener;
    }

    public SpannableStringBuilder getEmojiSpannable(int position, int resId) {
        String regexString = toRegexString(position, resId);
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(regexString);
        // The images are sized from 45, so each one becomes a 54 by 54 pixel span.
        return opSpannableBuilder(getContext(), regexString, 45, spannableStringBuilder);
    }

    public String toRegexString(int position, int resId) {
        // Turns a page and a second index into one code number, padded to three digits. Page 1 and
        // 5 give 1 * 23 + 5 = 28 and the string "[@028]". The 23 matches the number of entries per
        // page in initData.
        int pos = position * 23 + resId;
        String str = String.valueOf(pos);
        if (pos < 10) {
            str = "00" + str;
        } else if (pos < 100) {
            str = "0" + str;
        }
        return "[@" + str + "]";
    }

    public SpannableStringBuilder opSpannableBuilder(Context context, String msg, float size, SpannableStringBuilder spannableStringBuilder) {
        // Null or empty text gives null, not the builder that was passed in.
        if (msg == null || msg.equals("")) {
            return null;
        }
        if (faceList == null) {
            faceList = Arrays.asList(getResources().getStringArray(R.array.biaoqing));
        }
        try {
            // Matches every "[@", then digits, then "]" in msg, such as "[@028]".
            Pattern pattern = Pattern.compile("(\\[@){1}[0-9]+[\\]]{1}");
            Matcher matcher = pattern.matcher(msg);
            while (matcher.find()) {
                String facechar = matcher.group();
                String facename = "";
                // Drops the two leading characters and the closing bracket, so "[@028]" gives
                // "028" and then position 28.
                String index = facechar.substring(2, facechar.length() - 1);
                int position = Integer.valueOf(index);
                // A number outside the array leaves facename empty.
                if (position >= 0 && position < faceList.size()) {
                    facename = faceList.get(position);
                }


                Class<R.drawable> drawable = R.drawable.class;
                // The drawable name is the third "/"-separated part of the array string, cut at
                // its first dot. That name is then looked up as a static field of R.drawable by
                // reflection.
                String[] strings = facename.split("/");
                String name = strings[2];
                int i = name.indexOf(".");
                name = name.substring(0, i);
                Field field = drawable.getField(name);
                // The field holds the int resource id. It can be read with a null target because
                // it is static.
                int drawableID = Integer.parseInt(field.get(null).toString());

                Drawable d = context.getResources().getDrawable(drawableID);
                if (d != null) {
                    // Bounds are 1.2 times size, so 45 gives 54 by 54 pixels.
                    int height = (int) ((size) * 1.2);
                    int width = (int) ((size) * 1.2);
                    d.setBounds(0, 0, width, height);
                    ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
                    // The span covers exactly the matched code, so the text keeps the code while
                    // the image is drawn in its place.
                    spannableStringBuilder.setSpan(span, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }

        } catch (NoSuchFieldException e) {
            // A missing field or resource ends the loop, and spans already set stay on the
            // returned builder.
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        return spannableStringBuilder;
    }

    public void setEmojiDelClickListener(View.OnClickListener emojiDelClickListener) {
        this.emojiDelClickListener = emojiDelClickListener;
    }

    @Override
    public void onClick(View v) {
        // Only the delete icon is registered with this listener.
        switch (v.getId()) {
            case R.id.iv_emoji_del:
                if (emojiDelClickListener != null) {
                    emojiDelClickListener.onClick(v);
                }
                break;
        }
    }
}
