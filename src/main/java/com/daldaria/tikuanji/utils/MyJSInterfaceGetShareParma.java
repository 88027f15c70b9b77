/*
 * Acts as a JavaScript bridge for a WebView. initPrame starts a fresh ShareParam and injects
 * javascript: URLs that read page elements and call back into the setters through window.getshare.
 * The setters fill the ShareParam that getShareParam returns, so values arrive only after the page
 * runs those scripts and calls back.
 */
package com.daldaria.tikuanji.utils;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.daldaria.tikuanji.wxapi.ShareParam;

/**
 * 此处只是获取分享参数
 */
public class MyJSInterfaceGetShareParma {
	private WebView view;
	
	/**
	 * initPrame replaces this object, so a reference taken earlier does not see later values.
	 */
	private ShareParam shareParam=new ShareParam();
	

	
	public MyJSInterfaceGetShareParma(WebView view) {
		super();
		this.view = view;
	}

	@JavascriptInterface
    public void loadDesc() {  
    	// If the page has no element with this id, the script fails before calling back and the
    	// description stays unset.
    	view.loadUrl("javascript:(function(){ window.getshare.setDesc(document.getElementById(\"sz_descdesc\").value);})()"); 
    } 
	
	@JavascriptInterface
    public void loadImgUrl() {  
        view.loadUrl("javascript:(function(){ window.getshare.setImageUrl(document.getElementById(\"sz_shareimgshareimg\").value);})()"); 
    } 
	
	@JavascriptInterface
    public void loadLink() {  
        view.loadUrl("javascript:(function(){ window.getshare.setLink(document.getElementById(\"sz_linklink\").value);})()"); 
    }
	
	@JavascriptInterface
    public void loadState() { 
        // Reports document.readyState, which lets a caller see whether the page had finished
        // loading.
        view.loadUrl("javascript:(function(){ window.getshare.setState(document.readyState);})()"); 
    }

	//初始化参数
	public void initPrame(){
		// A new object is created so that values from a previously loaded page do not remain.
		shareParam=new ShareParam();
		loadState();
		loadDesc();
		loadImgUrl();
		loadLink();
	}
	
	@JavascriptInterface
	public void setTitle(String title){
		shareParam.setTitle(title);
	}
	
	@JavascriptInterface
    public void setDesc(String msg_desc) { 
		shareParam.setDescription(msg_desc);
    } 
	
	@JavascriptInterface
    public void setState(String state) { 
		shareParam.setState(state);
    } 
	
	
	@JavascriptInterface
    public void setImageUrl(String imgurl) {  
		shareParam.setImageUrl(imgurl);
		// The image is downloaded in the background only when isExist returns null for this URL.
		if (DownloadWebImgTask.isExist(view.getContext(), imgurl)==null) {//如果不存在则下载
			new DownloadWebImgTask(view.getContext()).execute(imgurl);
		}
    } 
	
	@JavascriptInterface
    public void setLink(String msg_link) {  
		shareParam.setUrl(msg_link);
    }
	public ShareParam getShareParam() {
		return shareParam;
	}
	public void setShareParam(ShareParam shareParam) {
		this.shareParam = shareParam;
	}
	
}
