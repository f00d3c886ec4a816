/*
 * Holds the inputs of a Bible loading request: a download URL or a local URI as the source, a set
 * of selected Bible paths, an application folder, a download token and the ids of Bibles to
 * delete. The service id is a constructor argument, so the same request type can address different
 * services. Every field starts null.
 */
package sk.sysara.matej.bible.core.localservices;

import android.net.Uri;

import java.util.Set;

import sk.sysara.matej.bible.base.AppFolder;

public class LoadBibleRequest extends ServiceRequest {
	
	/** Poloha Biblie inernet. */
	private String sourceDownloadUrlBible = null;
	/** Poloha Biblie loakna. */
	private Uri sourceUriBible = null;
	
	private Set<String> selectedBiblePaths = null;
	private AppFolder appFolder = null;
	private String downloadToken = null;
	/**
	 * Has no initializer, so it is null until set. The getter returns the stored array itself, so
	 * caller changes to it stay visible.
	 */
	private int[] biblesToDelete;

	public LoadBibleRequest(int idService) {
		super(idService);
	}


	public String getSourceDownloadUrlBible() {
		return sourceDownloadUrlBible;
	}


	public void setSourceDownloadUrlBible(String sourceDownloadUrlBible) {
		this.sourceDownloadUrlBible = sourceDownloadUrlBible;
	}


	public Uri getSourceUriBible() {
		return sourceUriBible;
	}


	public void setSourceUriBible(Uri sourceUriBible) {
		this.sourceUriBible = sourceUriBible;
	}


	public Set<String> getSelectedBiblePaths() {
		return selectedBiblePaths;
	}


	public void setSelectedBiblePaths(Set<String> selectedBiblePaths) {
		this.selectedBiblePaths = selectedBiblePaths;
	}


	public AppFolder getAppFolder() {
		return appFolder;
	}


	public void setAppFolder(AppFolder appFolder) {
		this.appFolder = appFolder;
	}


	public String getDownloadToken() {
		return downloadToken;
	}


	public void setDownloadToken(String downloadToken) {
		this.downloadToken = downloadToken;
	}


	public int[] getBiblesToDelete() {
		return biblesToDelete;
	}


	public void setBiblesToDelete(int[] biblesToDelete) {
		this.biblesToDelete = biblesToDelete;
	}

}
