/*
 * A vertical compound view that inflates a layout holding an emoji description text and a picture
 * row, then exposes setters for the text, the picture list, the click listener and text selection.
 * Both shorter constructors chain into the three-argument one, so inflation and child lookup
 * happen exactly once. The string form of setPictures splits and filters its input, then hands the
 * result to the list form, which stores it and passes it to the picture row.
 */
package com.talletia.ifun.DiscoveryModual.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.talletia.ifun.R;
import com.talletia.ifun.view.EmojiTextView;
import com.talletia.ifun.view.ImageLinearLayout;

import java.util.ArrayList;
import java.util.List;

public class PictureGridView extends LinearLayout {
    private EmojiTextView            vTvDesc;
    private ImageLinearLayout        vILLPicture;
    private List<String>            mPicture;
    public PictureGridView(Context context) {
        // Passing null attributes and then a zero style lets all construction work stay in the
        // three-argument constructor.
        this(context,null);
    }

    public PictureGridView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public PictureGridView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater from = LayoutInflater.from(context);
        // Attaching to this view places the layout's children under this LinearLayout, which is
        // why initView must run after this call: findViewById only searches those children.
        from.inflate(R.layout.view_picture_grid, this, true);
        initView();
    }

    private void initView() {
        vTvDesc         = (EmojiTextView        )findViewById(R.id.view_picture_grid_tv_desc);
        vILLPicture     = (ImageLinearLayout        )findViewById(R.id.view_picture_ImageLinearLayout);
    }
    public  void    setDesc(String desc){
        // TextUtils.isEmpty is true for both null and "", so either one hides the description
        // instead of showing blank space.
        if(TextUtils.isEmpty(desc)){
            vTvDesc.setVisibility(View.GONE);
        }else {
            vTvDesc.setVisibility(View.VISIBLE);
            vTvDesc.setEmojiText(desc);
        }
    }
    // Pictures are separated by ';'; an empty first entry leaves the current pictures unchanged
    public  void    setPictures(String pictures){
        // A null or empty string skips all work and keeps the pictures already shown.
        if(!TextUtils.isEmpty(pictures)){
            // Example: "a.jpg;;b.jpg" splits to ["a.jpg", "", "b.jpg"]; the loop below drops the
            // empty middle entry, leaving two pictures. String.split also drops trailing empty
            // entries, so "a.jpg;" yields one entry.
            String image[] = pictures.split(";");
            if(image.length>0&&TextUtils.isEmpty(image[0])){
                return;
            }
            // A fresh list, so a list handed in earlier through setPictures(List) is left alone.
            mPicture = new ArrayList<>();
            for(String i:image){
                if(!TextUtils.isEmpty(i)) {
                    mPicture.add(i);
                }
            }
            setPictures(mPicture);
        }
    }

    public  void    setPictures(List<String> picture){
        // The caller's list is kept by reference, and the same object is handed to the picture
        // row.
        mPicture = picture;
        vILLPicture.addData(mPicture);
    }

    public void setOnItemClickListener(ImageLinearLayout.ItemClickListener onItemClickListener){
        // findViewById returns null when the inflated layout lacks the id, so the guard turns the
        // call into a no-op rather than a crash.
        if(vILLPicture!=null){
            vILLPicture.setOnItemClickListener(onItemClickListener);
        }
    }
    public void setTextIsSelectable(boolean selectable){
        if(vTvDesc!=null){
            vTvDesc.setTextIsSelectable(selectable);
        }
    }
}
