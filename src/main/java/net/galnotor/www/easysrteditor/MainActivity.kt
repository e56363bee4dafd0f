/*
 * Lists the subtitle files held by MainViewModel in a RecyclerView and routes the user's actions
 * on them. The view model's LiveData refills one shared list that backs the FileAdapter. Row
 * actions (delete, select, export, preview, save-as) arrive as EventBus messages, which are
 * received only between onStart and onStop, while the activity is registered. Files from the
 * launching intent or the file browser go through onReceivedIntent, which checks storage
 * permission and then picks an import path by file extension. After a successful export, an
 * interstitial ad is shown if one has loaded.
 */
package net.galnotor.www.easysrteditor

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import es.dmoral.toasty.Toasty
import java.io.File
import java.io.IOException
import kotlinx.android.synthetic.main.activity_main.*
import net.galnotor.www.easysrteditor.adapter.FileAdapter
import net.galnotor.www.easysrteditor.eventbus.FileDeleteMessage
import net.galnotor.www.easysrteditor.eventbus.FileExportMessage
import net.galnotor.www.easysrteditor.eventbus.FilePreviewMessage
import net.galnotor.www.easysrteditor.eventbus.FileSelectMessage
import net.galnotor.www.easysrteditor.eventbus.SaveFileAsMessage
import net.galnotor.www.easysrteditor.util.FileHelper
import net.galnotor.www.easysrteditor.util.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE
import net.galnotor.www.easysrteditor.util.infoMsg
import net.galnotor.www.easysrteditor.viewmodel.MainViewModel
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : AppCompatActivity() {

    /**
     * Passed to the adapter once and afterwards refilled in place with clear and addAll rather
     * than reassigned.
     */
    private val fileList = mutableListOf<File>()
    /**
     * Null until the first LiveData emission; that first emission creates the adapter, and later
     * ones only notify it.
     */
    private var adapter: FileAdapter? = null

    //android life cycle listeners
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        //custom toast colors and text size
        Toasty.Config.getInstance()
            .setErrorColor(ContextCompat.getColor(
                applicationContext,R.color.colorPSDarkBack))
            .setSuccessColor(ContextCompat.getColor(
                applicationContext,R.color.colorPSDarkBack))
            .setTextSize(35)
            .apply()

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Must follow setSupportActionBar, because customizeActionBar works on supportActionBar
        // and does nothing when it is null.
        customizeActionBar()

        //setup main recyclerview
        mainRecyclerView.layoutManager = LinearLayoutManager(this)
        mainRecyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        //setup main view model
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        // Each emission replaces the whole list contents; fileList!! throws if the LiveData ever
        // emits null.
        viewModel.getFiles().observe(this, Observer { fileList->
            this.fileList.clear()
            this.fileList.addAll(fileList!!)
            if (adapter == null) {
                adapter = FileAdapter(this,this.fileList)
                mainRecyclerView.adapter = adapter
            } else {
                // A full rebind, since every item may have changed after the clear and addAll.
                adapter?.notifyDataSetChanged()
            }
        })

        //setup add file button
        fab.setOnClickListener { viewModel.browseFile(this) }

        //consume received intent
        onReceivedIntent(intent)
        //load Google ads
        loadAds()
    }
    override fun onResume() {
        super.onResume()
        // Reloads the list every time the activity comes back to the foreground, so changes made
        // while another screen was in front show up here.
        viewModel.refreshFiles()
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete_all_file -> {
                onDeleteAllFile()
                true
            }
            R.id.action_search_sub_online -> {
                startActivity(Intent(this,MovieSearchActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only results with FileHelper.FILE_BROWSE_REQUEST_CODE and RESULT_OK are consumed; a
        // cancelled pick is ignored.
        if(requestCode == FileHelper.FILE_BROWSE_REQUEST_CODE &&
            resultCode == Activity.RESULT_OK) {
            onReceivedIntent(data)
        }
    }
    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so the @Subscribe handlers below fire only while the
        // activity is started.
        EventBus.getDefault().register(this)
        // Junk cleanup runs on every start and again in onDestroy.
        FileHelper.cleanJunkFiles(this.applicationContext)
    }
    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }
    override fun onDestroy() {
        FileHelper.cleanJunkFiles(this.applicationContext)
        super.onDestroy()
    }

    //callback when adapter finished to delete file
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileDeleteEvent(msg: FileDeleteMessage) {
        // A message without a file name is dropped; otherwise the deletion waits until the user
        // answers Yes.
        val fileName = msg.fileName ?: return
        yesNo(getString(R.string.toast_msg_delete_this_file_question), DialogInterface.OnClickListener { _,_->
            viewModel.deleteFile(fileName)
        })
    }
    //callback when adapter finished to select file
    //open sub edit
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileSelectEvent(msg: FileSelectMessage) {
        val fileName = msg.fileName ?: return
        SubtitleListActivity.startMe(this,fileName)
    }
    //callback when adapter finished to export file
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFileExport(msg: FileExportMessage){
        val fileName = msg.fileName ?: return
        SaveFileAsDialog.showMe(this,fileName)
    }
    //callback when adapter finished to preview file
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onFilePreview(msg: FilePreviewMessage){
        val fileName = msg.fileName ?: return
        val intent = Intent(this, SubPreviewActivity::class.java)
        intent.putExtra(SubPreviewActivity.EXTRA_FILE_NAME, fileName)
        startActivity(intent)
    }
    //callback when SaveFileAs dialog finished name
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Throws(IOException::class)
    fun onSaveAsDialogFinished(msg: SaveFileAsMessage) {
        // Null names return here, and the isNotEmpty check below also skips empty names, so only a
        // non-empty name reaches the export.
        msg.newFileName ?: return
        if (msg.newFileName.isNotEmpty()) {
            // A null result means nothing was saved, and no dialog is shown.
            val filePath = viewModel.exportWithWritePermission(this,
                msg.oldFileName, msg.newFileName)
            // Inside apply, this is the saved path string, so the title reports the path; the
            // builder needs this@MainActivity as its context.
            filePath?.apply {
                AlertDialog.Builder(this@MainActivity)
                    .setTitle(getString(R.string.mainactivity_file_saved_in, this))
                    .setPositiveButton(android.R.string.ok) { _,_->
                        mInterstitialAd?.apply {
                            if (isLoaded) {
                                show()
                            }
                        }
                    }
                    .setCancelable(false)
                    .setOnDismissListener { _ ->
                        mInterstitialAd?.takeIf { it.isLoaded }?.apply {
                            show()
                        }
                    }
                    .show()
            }
        }
    }
    //callback if user click on delete All file icon at main AppBar
    fun onDeleteAllFile() {
        // Everything is deleted only after the user confirms with Yes.
        yesNo(getString(R.string.mainactivity_delete_all_file_question), DialogInterface.OnClickListener { _,_->
            viewModel.deleteAll()
        })
    }
    /**
     * Consume received intent
     */
    private fun onReceivedIntent(intent: Intent?) {
        // A null intent, for example result data that never arrived, or an intent without a data
        // Uri, is ignored.
        intent ?: return
        // Inside apply, this is the Uri, and this@MainActivity is the activity.
        intent.data?.apply {
            //check external storage permission
            if (ContextCompat.checkSelfPermission(applicationContext,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
                // On this branch permission is only requested. The file itself is not added, so
                // the user has to pick it again after granting.
                ActivityCompat.requestPermissions(this@MainActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
            } else {
                // When no name can be resolved, a fallback string is used, so the name still goes
                // through the extension checks below.
                val fileName = FileHelper.getFileName(this@MainActivity,this)
                    ?: getString(R.string.unknow_file_extension)
                // The srt and ass checks ignore case, while the zip check below does not pass
                // ignoreCase and is case-sensitive.
                if (fileName.endsWith(getString(R.string.srt_file_extension),
                        ignoreCase = true)
                ) {
                    viewModel.addFile(this)
                } else if (fileName.endsWith(
                        getString(R.string.ass_file_extension),
                        ignoreCase = true)
                ) {
                    viewModel.addFile(this)
                } else if(fileName.endsWith(getString(R.string.zip_file_extension))) {
                    // Zipped input takes its own import path in the view model.
                    viewModel.addZippedFile(this)
                } else {
                    // Unsupported files only produce a toast, and nothing is added.
                    this@MainActivity.infoMsg(
                        getString(R.string.toast_ms_file_not_supported))
                }
            }
        }
    }

    /**
     * Shared confirmation helper: onclick runs only on Yes, while No, back or a tap outside just
     * close the dialog.
     */
    fun yesNo(msg: String, onclick: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
            .setTitle(msg)
            .setPositiveButton(android.R.string.yes, onclick)
            .setNegativeButton(android.R.string.no, null)
            .setCancelable(true)
            .create()
            .show()
    }

    /**
     * Assigned early in onCreate, before any observer, click listener or event handler can use it;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: MainViewModel

    //google ads
    private var mInterstitialAd: InterstitialAd? = null
    /**
     * Called at the end of onCreate; it starts an asynchronous load, and isLoaded stays false
     * until the load completes.
     */
    private fun loadAds(){
        //google ads
        mInterstitialAd = InterstitialAd(this)
        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX")
        mInterstitialAd?.adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
        mInterstitialAd?.loadAd(AdRequest.Builder().build())
    }
}

//Let's do some customization on ActionBar
fun MainActivity.customizeActionBar(): View? {
    // Returns the inflated custom view, or null when there is no support action bar; onCreate
    // ignores the return value.
    val actionbar = supportActionBar
    actionbar?.apply {
        setDisplayShowCustomEnabled(true)
        setDisplayShowTitleEnabled(false)

        // this@customizeActionBar is the activity, because inside apply the receiver this is the
        // ActionBar.
        val inflator = LayoutInflater.from(this@customizeActionBar)
        //replace you custom view here
        val customView = inflator.inflate(R.layout.action_bar, null)
        // Displayed in place of the title, because custom display is on and the title is switched
        // off above.
        actionbar.customView = customView
        return customView
    }
    return null
}
