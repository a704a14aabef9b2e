/*
 * Shows a grid of maxFrame photo slots, each a file path built from the responses directory,
 * filePrefix and the slot index. onCreate reads the extras, builds the paths, puts the count of
 * existing files in the title and sets up the grid. Tapping a slot starts PictureActivity with its
 * path and index. onActivityResult writes the returned path into that slot, refreshes the cell and
 * recounts. The back button and the left title area both return the path list under "imgs" with
 * result code 1 and finish.
 */
package com.telvolin.mtsonline.ui

import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.telvolin.assessment.R
import com.telvolin.mtsonline.AppResources
import com.telvolin.mtsonline.adapter.BaseRecyclerAdapter
import com.telvolin.mtsonline.adapter.GridSpacingDecoration
import com.telvolin.mtsonline.adapter.ItemViewHolder
import com.telvolin.mtsonline.adapter.OnItemClickListener
import com.telvolin.mtsonline.util.FileUtils
import com.nostra13.universalimageloader.core.ImageLoader

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.internals.AnkoInternals

/**
 * 拍照页
 */
class PicListActivity : BaseActivity(), View.OnClickListener, OnItemClickListener<String> {

    /**
     * Set from the extras in onCreate; photoPath reads it, so paths can only be built after that.
     */
    private var filePrefix: String? = null
    private var quality: Int = 0
    private var extras: Bundle? = null
    private lateinit var adapter: BaseRecyclerAdapter<String>
    private lateinit var photos: ArrayList<String>
    private var photoCount: Int = 0
    /**
     * Replaced in onCreate by the "maxFrame" extra, which also defaults to 5.
     */
    private var maxFrame: Int = 5
    /**
     * Checked in onActivityResult so that results for other requests are ignored.
     */
    private val requestCode: Int = 1012 //拍照页RequestCode

    protected override
    fun getInputToken(): IBinder? {
        return null
    }

    override
    fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.piclist)

        // 平板界面在 Android 4.4 及以上设置着色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (statusBarTint != null) {
                if (resources.getBoolean(R.bool.use_tablet_ui)) {
                    statusBarTint?.setTintResource(R.color.color_01)
                }
            }
        }

        extras = intent.extras
        filePrefix = extras!!.getString("filePrefix")
        quality = extras!!.getInt("quality")
        maxFrame = extras!!.getInt("maxFrame", 5)

        val backButton = findViewById(AppResources.Id.title_back_btn) as ImageButton?
        backButton?.visibility = View.VISIBLE
        val titleText = findViewById(AppResources.Id.title_center_tv) as TextView?
        titleText?.visibility = View.VISIBLE

        photos = ArrayList<String>()
        (0..maxFrame - 1).forEach {
            photos.add(photoPath(it))
        }

        // Counts only slots whose file exists, so 2 files out of 5 slots gives the title 已拍2张.
        photoCount = photos.filter {
            FileUtils.fileExists(it)
        }.size
        //title_center_tv
        val title = findViewById(AppResources.Id.title_center_tv) as TextView?
        title?.text = "拍照答题（已拍${photoCount}张）"
        //set onclick listener
        val backBtn = findViewById(AppResources.Id.title_back_btn) as ImageButton?
        backBtn?.setOnClickListener(this)
        //title_left_rl
        val leftBtn = findViewById(AppResources.Id.title_left_rl) as LinearLayout?
        leftBtn?.setOnClickListener(this)
        //setup recycler view
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // Four columns on tablet layouts and three otherwise; this count also drives the
        // decoration and the cell size.
        val spanCount = if (resources.getBoolean(R.bool.use_tablet_ui)) 4 else 3
        val layoutManager = GridLayoutManager(this, spanCount)
        (findViewById(AppResources.Id.piclist_recycler) as RecyclerView).setLayoutManager(layoutManager)

        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        // One percent of the screen width, rounded; Math.round of a double returns a Long.
        val margin = Math.round(dm.widthPixels * 0.01) //item之间的 间距
        // For a 1080 px screen with 3 columns: margin 11, width 1080-5*11=1025, and the cells are
        // 1025/3=341 px square.
        val imgWidthSize: Long = dm.widthPixels - (spanCount + 2) * margin // RecyclerView去掉边距之后剩下的宽度
        (findViewById(AppResources.Id.piclist_recycler) as RecyclerView).addItemDecoration(GridSpacingDecoration(spanCount, margin.toInt(), true))
        //图片的宽度
        val imgWidth = Math.round((imgWidthSize / spanCount).toDouble())

        adapter = object: BaseRecyclerAdapter<String>(this@PicListActivity, photos) {
            override fun bindItem(holder: ItemViewHolder?, item: String, position: Int, viewType: Int) {
                //改变图片的宽高
                val params: RelativeLayout.LayoutParams = holder!!.findView<ImageView>(R.id.picitem_img).layoutParams as RelativeLayout.LayoutParams
                // Every cell image is forced square at imgWidth.
                params.width = imgWidth.toInt()
                params.height = imgWidth.toInt()
                holder.findView<ImageView>(R.id.picitem_img).setLayoutParams(params)
                if(FileUtils.fileExists(item)) {
                    ImageLoader.getInstance().displayImage("file://${item}", holder.findView<ImageView>(R.id.picitem_img))
                    holder.findView<ImageView>(R.id.picitem_img).backgroundDrawable = null //去掉背景颜色
                } else {
                    holder.findView<ImageView>(R.id.picitem_img).imageBitmap = null // 去掉图片
                    holder.findView<ImageView>(R.id.picitem_img).backgroundColor = Color.parseColor("#A8A8AA") // 设置背景颜色
                }
                // Clicking the image uses the shared listener, just as a click on the whole row
                // does.
                attachClickListener(holder.findView<ImageView>(R.id.picitem_img), holder, position)
                holder.findView<ImageView>(R.id.picitem_camera).visibility = if(FileUtils.fileExists(item)) View.GONE else View.VISIBLE
            }

            override fun getViewTypeFor(position: Int): Int {
                return 0
            }

            override fun getItemLayoutId(viewType: Int): Int {
                return R.layout.picitem
            }
        }
        (findViewById(AppResources.Id.piclist_recycler) as RecyclerView).setAdapter(adapter)
        // Setting the listener after setAdapter still works because handlers read it at click
        // time.
        adapter.setOnItemClickListener(this)
    }

    public override
    fun onClick(v: View?) {
        // Compares against views looked up again here, so only the back button and the left title
        // area finish the page.
        if (v == findViewById(AppResources.Id.title_back_btn) ||
                v == findViewById(AppResources.Id.title_left_rl)) {
            val data = Intent()
            data.putExtra("imgs", photos)
            // The whole list is returned, including slots that have no file.
            setResult(1, data)
            finish()
        }
    }

    override
    fun onItemClick(view: View, t: String, position: Int, viewType: Int) {
        // Sends the slot path as "img" and its index as "id"; onActivityResult reads "id" back to
        // find the slot.
        AnkoInternals.internalStartActivityForResult(this, PictureActivity::class.java, requestCode,
                arrayOf("img" to t, "id" to position))
    }

    private fun photoPath(p: Int): String {
        // No separator is inserted between the directory string and filePrefix.
        return "${FileUtils.getResponsesDir()}${filePrefix}-${p}.jpg";
    }

    /**
     * 返回回调
     */
    override
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == this.requestCode) {
            // -1 means no slot index came back; the title is recounted either way.
            val i = data!!.getIntExtra("id", -1)
            if (i != -1) {
                photos[i] = data.getStringExtra("img")
                // Only the changed cell is rebound, not the whole grid.
                adapter.notifyItemChanged(i)
            }
            photoCount = photos.filter {
                FileUtils.fileExists(it)
            }.size
            //title
            val title = findViewById(AppResources.Id.title_center_tv) as TextView
            title.text = "拍照答题（已拍${photoCount}张）"
        }
    }

}
