/*
 * Shows the help guide as a single image below a title bar with a back button. The Chinese or the
 * English picture is picked by the SIM card check. After the first layout pass, onFling is called
 * once on the image.
 */
package com.zalretro.little_elephant.ui.activity

import android.os.Bundle
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.TextView

import com.zalretro.little_elephant.R
import com.zalretro.little_elephant.ui.base.BaseActivity
import com.zalretro.little_elephant.view.img.PhotoView

/**
 * 帮助指引图片页
 */
class GuideActivity : BaseActivity() {

    override fun attachLayoutRes() = R.layout.activity_guide_avtivity

    override fun initData() {}

    override fun initView(savedInstanceState: Bundle?) {
        //顶部
        findViewById<ImageView>(R.id.iv_top_back).setImageResource(R.drawable.ic_top_back)
        // The top back arrow closes the page the same way the back key does.
        findViewById<ImageView>(R.id.iv_top_back).setOnClickListener {
            finishActivity()
        }
        findViewById<TextView>(R.id.tv_top_title).setText(R.string.help)

        //图片
        val view : PhotoView = findViewById(R.id.image)
        // Any SIM not judged Chinese gets guide_en.
        if (isChinaSimCard())
            view.setImageResource(R.mipmap.guide)
        else
            view.setImageResource(R.mipmap.guide_en)

        val vto = view.viewTreeObserver
        //首次布局完成后移除监听并执行一次 onFling
        vto.addOnGlobalLayoutListener(object :ViewTreeObserver.OnGlobalLayoutListener{
            override fun onGlobalLayout() {
                // Removed first so that later layout passes do not call onFling again.
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
                // Called after layout, when the view already has its measured size.
                view.onFling()
            }
        })

    }

    override fun onBackPressed() {
        super.onBackPressed()
        finishActivity()
    }

}
