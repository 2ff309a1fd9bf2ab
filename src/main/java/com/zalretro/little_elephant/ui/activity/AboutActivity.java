/*
 * Shows the About screen: a back bar, three collapsible sections (company, sales channels,
 * contact) and the app version. initView looks up the views. initData fills the channel rows
 * according to the device language, collapses every section and wires each section header to its
 * toggle method. Each toggle flips one boolean that records whether its next call should expand or
 * collapse that section. Taps on contact and channel rows go through onClickAbout, which hands the
 * row's text to viewClickDealWith to open it either as a web page or in the phone dialer.
 */
package com.zalretro.little_elephant.ui.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalretro.little_elephant.R;
import com.zalretro.little_elephant.ui.base.BaseActivity;
import com.zalretro.little_elephant.util.AppUtils;
import com.zalretro.little_elephant.util.BluetoothUtil;

public class AboutActivity extends BaseActivity {
    private static final String TAG = AboutActivity.class.getName();

    private FrameLayout flTopBack;
    private ImageView ivTopBack;
    private TextView tvTopTitle;
    private TextView tvTopTitleR;
    private RelativeLayout llyTopTitleBg;
    private LinearLayout llyAboutCompanyTitle;
    private ImageView ivAboutCompanyTag;
    private TextView tvAboutCompanyContent;
    private LinearLayout llyAboutChannelTitle;
    private ImageView ivAboutChannelTag;
    private LinearLayout llyAboutChannelContent;
    private LinearLayout llyAboutContactTitle;
    private ImageView ivAboutContactTag;
    private LinearLayout llyAboutContactContent;
    private TextView tvMyVersion;
    private TextView tvAboutChannelAl;
    private TextView tvAboutChannelTb;
    private TextView tvAboutChannelPhone;

    /**
     * Each flag holds the state the next toggle call will apply: true means the next call shows
     * the section and points the arrow up. They start false so the first call, made from initData,
     * collapses the section.
     */
    private boolean companyClick = false;
    private boolean channelClick = false;
    private boolean contactClick = false;

    @Override
    protected int attachLayoutRes() {
        return R.layout.v2_activity_about;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        flTopBack = findViewById(R.id.fl_top_back);
        ivTopBack = findViewById(R.id.iv_top_back);
        tvTopTitle = findViewById(R.id.tv_top_title);
        tvTopTitleR = findViewById(R.id.tv_top_title_r);
        ivTopBack.setBackground(getDrawable(R.drawable.ic_top_back));
        setTitle(getResources().getString(R.string.txt_title_about), "", flTopBack, tvTopTitle, tvTopTitleR);
        flTopBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AboutActivity.this.finishActivity();
            }
        });

        llyTopTitleBg = findViewById(R.id.lly_top_title_bg);
        llyAboutCompanyTitle = findViewById(R.id.lly_about_company_title);
        ivAboutCompanyTag = findViewById(R.id.iv_about_company_tag);
        tvAboutCompanyContent = findViewById(R.id.tv_about_company_content);

        llyAboutChannelTitle = findViewById(R.id.lly_about_channel_title);
        ivAboutChannelTag = findViewById(R.id.iv_about_channel_tag);
        llyAboutChannelContent = findViewById(R.id.lly_about_channel_content);

        llyAboutContactTitle = findViewById(R.id.lly_about_contact_title);
        ivAboutContactTag = findViewById(R.id.iv_about_contact_tag);
        llyAboutContactContent = findViewById(R.id.lly_about_contact_content);

        tvMyVersion = findViewById(R.id.tv_my_version);

        tvAboutChannelAl = findViewById(R.id.tv_about_channel_al);
        tvAboutChannelTb = findViewById(R.id.tv_about_channel_tb);
        tvAboutChannelPhone = findViewById(R.id.tv_about_channel_phone);
    }

    @Override
    protected void initData() {
        // Writes this screen's class name into the shared static BluetoothUtil.QueueTag each time
        // data is initialised, so the value reflects whichever screen ran initData last.
        BluetoothUtil.QueueTag = TAG;

        // The language decides which two channel icons and which first-channel label are shown;
        // the second label uses the same string resource in both branches.
        final boolean isChinese = AppUtils.isChineseLanguage(getActivity());
        if(isChinese) {
            Drawable al = mContext.getResources().getDrawable(R.drawable.ic_channel_alibaba);
            // setCompoundDrawables draws a drawable at its existing bounds, so each one is first
            // given bounds from its minimum size; without this the icons would have empty bounds
            // and not appear.
            al.setBounds(0, 0, al.getMinimumWidth(), al.getMinimumHeight());
            Drawable tb = mContext.getResources().getDrawable(R.drawable.ic_channel_taobao);
            tb.setBounds(0, 0, tb.getMinimumWidth(), tb.getMinimumHeight());
            tvAboutChannelAl.setCompoundDrawables(al, null, null, null);
            tvAboutChannelTb.setCompoundDrawables(tb, null,null,null);
            tvAboutChannelAl.setText(getResources().getString(R.string.txt_about_channel_al));
            tvAboutChannelTb.setText(getResources().getString(R.string.txt_about_channel_tb));
        } else {
            Drawable al = mContext.getResources().getDrawable(R.drawable.ic_channel_al);
            al.setBounds(0, 0, al.getMinimumWidth(), al.getMinimumHeight());
            Drawable tb = mContext.getResources().getDrawable(R.drawable.ic_channel_al_gj);
            tb.setBounds(0, 0, tb.getMinimumWidth(), tb.getMinimumHeight());
            tvAboutChannelAl.setCompoundDrawables(al, null, null, null);
            tvAboutChannelTb.setCompoundDrawables(tb, null,null,null);
            tvAboutChannelAl.setText(getResources().getString(R.string.txt_about_channel_al2));
            tvAboutChannelTb.setText(getResources().getString(R.string.txt_about_channel_tb));
        }

        // Each of these first calls runs with its flag false, so all three sections start hidden
        // with a down arrow, and every flag is left true, ready for the first header tap.
        setCompanyClickState();
        setChannelClickState();
        setContactClickState();

        llyAboutCompanyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setCompanyClickState();
            }
        });
        llyAboutChannelTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setChannelClickState();
            }
        });
        llyAboutContactTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setContactClickState();
            }
        });

        tvMyVersion.setText(AppUtils.getVersionName(getApplicationContext()));
    }

    /**
     * Applies the state stored in companyClick and then inverts it. Trace: with the flag true, the
     * content becomes VISIBLE, the up arrow is shown and the flag becomes false; the next tap
     * gives GONE and the down arrow and sets the flag back to true. The other two toggles follow
     * the same pattern for their own views and flags.
     */
    private void setCompanyClickState() {
        tvAboutCompanyContent.setVisibility(companyClick ? View.VISIBLE : View.GONE);
        ivAboutCompanyTag.setBackground(!companyClick ? getResources().getDrawable(R.drawable.ic_arrow_down) : getResources().getDrawable(R.drawable.ic_arrow_up));
        companyClick = !companyClick;
    }
    /**
     * Same toggle as setCompanyClickState, applied to the channel list container and its arrow.
     */
    private void setChannelClickState() {
        llyAboutChannelContent.setVisibility(channelClick ? View.VISIBLE : View.GONE);
        ivAboutChannelTag.setBackground(!channelClick ? getResources().getDrawable(R.drawable.ic_arrow_down) : getResources().getDrawable(R.drawable.ic_arrow_up));
        channelClick = !channelClick;
    }
    private void setContactClickState() {
        llyAboutContactContent.setVisibility(contactClick ? View.VISIBLE : View.GONE);
        ivAboutContactTag.setBackground(!contactClick ? getResources().getDrawable(R.drawable.ic_arrow_down) : getResources().getDrawable(R.drawable.ic_arrow_up));
        contactClick = !contactClick;
    }

    /**
     * Handles taps on the four contact rows and the three channel rows by view id. Each contact
     * row passes its text view along with a localized page title. Channel rows pass their own view
     * and an empty title, so no title extra is added. Any other id falls through the switch and
     * does nothing.
     */
    public void onClickAbout(View view) {
        switch (view.getId()) {
            case R.id.lly_contact_content_1:
                // The row id and the text view id differ: the text view, not the tapped row,
                // supplies the URL or number.
                viewClickDealWith((TextView) findViewById(R.id.tv_contact_content_1), getActivity().getResources().getString(R.string.txt_about_contact_1t));
                break;
            case R.id.lly_contact_content_2:
                viewClickDealWith((TextView) findViewById(R.id.tv_contact_content_2), getActivity().getResources().getString(R.string.txt_about_contact_2t));
                break;
            case R.id.lly_contact_content_3:
                viewClickDealWith((TextView) findViewById(R.id.tv_contact_content_3), getActivity().getResources().getString(R.string.txt_about_contact_3t));
                break;
            case R.id.lly_contact_content_4:
                viewClickDealWith((TextView) findViewById(R.id.tv_contact_content_4), getActivity().getResources().getString(R.string.txt_about_contact_4t));
                break;

            case R.id.tv_about_channel_al:
                viewClickDealWith((TextView) findViewById(R.id.tv_about_channel_al), "");
                break;
            case R.id.tv_about_channel_tb:
                viewClickDealWith((TextView) findViewById(R.id.tv_about_channel_tb), "");
                break;
            case R.id.tv_about_channel_phone:
                viewClickDealWith((TextView) findViewById(R.id.tv_about_channel_phone), "");
                break;
        }
    }

    // Opens web content in the in-app browser, anything else is treated as a phone number to dial
    private void viewClickDealWith(TextView tv, String title) {
        // Surrounding whitespace is trimmed so it cannot end up in the URL extra or the tel: URI.
        String content = tv.getText().toString().trim();
        if(AppUtils.webUrlStringFilter(content)) {
            Intent intent = new Intent(getActivity(), CommonWebActivity.class);
            // An empty title, as the channel rows pass, leaves the WEB_TITLE extra unset rather
            // than storing an empty string.
            if(!TextUtils.isEmpty(title)) {
                intent.putExtra(CommonWebActivity.WEB_TITLE, title);
            }
            intent.putExtra(CommonWebActivity.WEB_URL, content);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            // ACTION_DIAL only opens the dialer with the number filled in; the user still has to
            // place the call.
            intent.setAction(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + content));
            startActivity(intent);
        }
    }
}
