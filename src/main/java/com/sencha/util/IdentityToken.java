/*
 * Holds a certificate that Gson reads from the "cert" JSON key, and derives a user id from the
 * certificate's "name" entry. getRepoSubPath maps that id to .meta/profiles/<split path>.json, and
 * the repo-path methods join that under the repository's canonical packages directory.
 * getUserIdRepoPath and getUsernameRepoPath return the same value.
 */
package com.sencha.util;

import com.google.gson.annotations.SerializedName;
import com.sencha.security.Certificate;
import com.sencha.tools.pkg.LocalRepository;

import java.util.List;

public class IdentityToken {
	
	@SerializedName("cert")
	private Certificate.Data _cert;
	
	public String getUserId() {
		return (String) getCert().data.get("name"); 
	}
	
	public String getUsernameRepoPath(LocalRepository repo) {
		String packagesDir = PathUtil.getCanonicalPath(repo.getPackagesDir());
		return PathUtil.join(packagesDir, getRepoUsernameSubpath());
	}

	public String getUserIdRepoPath(LocalRepository repo) {
		String packagesDir = PathUtil.getCanonicalPath(repo.getPackagesDir());
		return PathUtil.join(packagesDir, getRepoUsernameSubpath());
	}
	
	public String getRepoUsernameSubpath() {
		return getRepoSubPath(getUserId());
	}
	
	public List<String> getIdentParts() {
		return getIdentParts(getUserId());
	}
	
	public static String getRepoSubPath(String userId) {
		String path = PathUtil.getSplitPath(userId);
		path = PathUtil.join(".meta", "profiles", path + ".json");
		return path;
	}
	
	
	public static List<String> getIdentParts(String userId) {
		return StringUtil.split(userId, 2);		
	}

	public Certificate.Data getCert() {
		return _cert;
	}

	public void setCert(Certificate.Data cert) {
		_cert = cert;
	}
}
