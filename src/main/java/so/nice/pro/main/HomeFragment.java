/*
 * Builds a home screen with a row of tab buttons over a ViewPager, one MoreFragment page per entry
 * of the pages table, and a sliding indicator line under the tabs. initView styles the indicator
 * and search bar from the saved theme index, then requests cached notice data from WebCodeLoader.
 * Both the success and error callbacks call initPages, so the tabs and pages are built when that
 * request answers. initPages gives each page its url and a notice string. Tab clicks, page
 * selection and scrolling keep the button styles, currentPage and the indicator margin in step.
 */
package so.nice.pro.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import so.nice.pro.R;
import so.nice.pro.StringDecoder;
import so.nice.pro.Widget.data.JsonArrayCallback;
import so.nice.pro.Widget.note.WebCodeLoader;
import so.nice.pro.adapter.FragmentListPagerAdapter;
import so.nice.pro.theme.ThemeColors;
import so.nice.pro.util.DensityUtils;
import so.nice.pro.util.ScreenSize;
import so.nice.pro.util.StatusBarUtil;

public class HomeFragment extends BaseLazyFragment {
	static {
		// The decoded value is not used.
		StringDecoder.decode("Hg4HByUXQTcfCj0b");
	}

	// Each entry: tab title, list page url.
	private static String[][] pages = {
			{"\u5267\u96c6","https://waptv.sogou.com/list?listTab=teleplay&fee=%E6%AD%A3%E7%89%87&class=1&fr=filter",},
			{"\u7535\u5f71","https://waptv.sogou.com/list?listTab=film&fee=%E6%AD%A3%E7%89%87&class=1&fr=filter",},
			{"\u52a8\u6f2b","https://waptv.sogou.com/list?listTab=cartoon&fee=%E6%AD%A3%E7%89%87&class=1&fr=filter",},
			{"\u7efc\u827a","https://waptv.sogou.com/list?listTab=tvshow",}
	};

	private int pageCount;
	private LinearLayout pagesBar;
	private ViewPager viewPager;
	private View tableLine;
	private SharedPreferences themeSettings;
	private int themeIndex;
	private int currentPage;
	private JSONArray noticeArray;

	@Override
	protected void loadData() {
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main;
	}

	@Override
	public void initView(View rootView) {
		viewPager=rootView.findViewById(R.id.fragment_main_viewpager);
		pagesBar=rootView.findViewById(R.id.fragment_main_pages_bar);
		themeSettings=getContext().getSharedPreferences("themeSetting",Context.MODE_PRIVATE);
		// The stored index, defaulting to 0, selects a row of ThemeColors.themes, so it must be
		// within that array's bounds.
		themeIndex=themeSettings.getInt("theme",0);
		rootView.findViewById(R.id.fragment_main_container).setPadding(0,(int)StatusBarUtil.getStatusBarHeight(getContext()),0,0);
		tableLine=rootView.findViewById(R.id.fragment_main_table_line);
		ViewGroup.LayoutParams params=tableLine.getLayoutParams();
		// The indicator is one tab wide. With a 1080 px screen and four pages, it is 270 px.
		params.width=ScreenSize.getScreenWidth(getActivity())/pages.length;
		tableLine.setLayoutParams(params);
		View image=tableLine.findViewById(R.id.fragment_main_table_line_image);
		GradientDrawable drawable=new GradientDrawable();
		drawable.setCornerRadius(DensityUtils.dpToPx(getContext(),3.0F));
		// Column 1 of the chosen theme row supplies the indicator colour.
		drawable.setColor((int)ThemeColors.themes[themeIndex][1]);
		image.setBackground(drawable);
		LinearLayout searchBarLayout=rootView.findViewById(R.id.actionbar_search_bar);
		GradientDrawable gradientDrawable=new GradientDrawable();
		// A corner radius of half the bar's layout height rounds its ends fully.
		gradientDrawable.setCornerRadius(searchBarLayout.getLayoutParams().height/2);
		gradientDrawable.setColor(Color.parseColor("#E6E6E6"));
		searchBarLayout.setBackground(gradientDrawable);
		WebCodeLoader.getInstance(getContext()).requestDataWithCache("nnoticeForHome",true, new JsonArrayCallback() {
			@Override
			public void onError(String error) {
				// An empty array sends every page down the fallback branch below, so the pages
				// still appear when the request fails.
				noticeArray = new JSONArray();
				initPages();
			}

			@Override
			public void onSuccess(JSONArray jsonArray) {
				noticeArray =jsonArray;
				initPages();
			}
		});
	}
	public void initPages(){
		List<Fragment> fragmentList=new ArrayList<>();
		for(int i=0;i<pages.length;i++){
			// The view is inflated with attachToRoot false so that it can be added explicitly
			// below, in table order.
			View itemView=getLayoutInflater().inflate(R.layout.item_pages_button,pagesBar,false);
			Button button=itemView.findViewById(R.id.tips_button);
			button.setText(pages[i][0]);
			button.setTextColor(Color.parseColor("#6C6C6C"));
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
			button.setOnClickListener(view -> HomeFragment.this.onTabClick(view));
			pagesBar.addView(itemView);
			// The pager starts on page 0, so the first tab is given the selected style up front.
			if(i==0){
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				button.setTextColor(Color.BLACK);
			}
			Fragment fragment=new MoreFragment();
			Bundle bundle=new Bundle();
			bundle.putString("url",pages[i][1]);
			try{
				// Notices pair with pages by index. Pages beyond the array's length get the fixed
				// JSON string instead.
				if(noticeArray.length()>i) {
					bundle.putString(StringDecoder.decode("MgshCwkAQyQ="), noticeArray.getJSONObject(i).toString());
				}else{
					bundle.putString(StringDecoder.decode("MgshCwkAQyQ="), "{\"tips\":\"\u70b9\u51fb\u6dfb\u52a0\u6700\u65b0\u8ba2\u9605 \u770b\u770bQQ\u7fa4000000000  @example-user\",\"url\":\"https://notice.example/123736\"}");
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
			fragment.setArguments(bundle);
			fragmentList.add(fragment);
		}
		FragmentManager manager=getActivity().getSupportFragmentManager();
		FragmentListPagerAdapter adapter=new FragmentListPagerAdapter(manager,fragmentList);
		viewPager.setAdapter(adapter);
		// The scroll listener divides the screen width by pageCount, so pageCount must be set
		// before the listener can fire.
		pageCount=fragmentList.size();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			// Moves the tab indicator along with the page scroll.
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				ViewGroup.LayoutParams params=tableLine.getLayoutParams();
				int drift;
				// The margin is currentPage's slot plus a signed fraction of one slot. With a 270
				// px slot and currentPage 1, swiping forward gives position 1 and offset 0.5, so
				// 0.5*270 + 270 = 405. Swiping back gives position 0 and offset 0.5, so
				// -(1-0.5)*270 + 270 = 135.
				drift=(int)((currentPage>position?-(1-positionOffset):positionOffset)*(ScreenSize.getScreenWidth(getActivity())*1.0/pageCount)+currentPage*(ScreenSize.getScreenWidth(getActivity())/pageCount));
				((LinearLayout.LayoutParams)params).leftMargin=drift;
				tableLine.setLayoutParams(params);
			}
			@Override
			public void onPageScrollStateChanged(int i) {

			}

			@Override
			public void onPageSelected(int i) {
				// Every button is restyled here, which also covers the later buttons that
				// onTabClick leaves untouched.
				for(int j=0;j<pagesBar.getChildCount();j++) {
					Button button = pagesBar.getChildAt(j).findViewById(R.id.tips_button);
					int size, textColor;
					int typeFace;
					if (j == i) {
						size = 16;
						typeFace = Typeface.BOLD;
						textColor = Color.BLACK;
					} else {
						size = 13;
						typeFace = Typeface.NORMAL;
						textColor = Color.parseColor("#6C6C6C");
					}
					button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
					button.setTypeface(Typeface.defaultFromStyle(typeFace));
					button.setTextColor(textColor);
					// Updating currentPage moves the base slot used by later onPageScrolled calls.
					currentPage = i;
				}
			}
		});
	}
	/**
	 * Buttons before the clicked one are reset, and the loop breaks at the match. Buttons after it
	 * are left for onPageSelected to restyle once setCurrentItem changes the page.
	 */
	private void onTabClick(View view){
		for(int i=0;i<pagesBar.getChildCount();i++){
			View itemView=pagesBar.getChildAt(i);
			Button button=itemView.findViewById(R.id.tips_button);
			if(button==view){
				button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
				button.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
				button.setTextColor(Color.BLACK);
				viewPager.setCurrentItem(i);
				break;
			}
			button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
			button.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
			button.setTextColor(Color.parseColor("#6C6C6C"));
		}
	}
}
