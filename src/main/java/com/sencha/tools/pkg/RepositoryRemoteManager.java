/*
 * Registry of named remote repositories: adding, removing and looking them up by name or by
 * package, listing and visiting them in turn, and a switch that decides whether beta remotes are
 * included.
 */
package com.sencha.tools.pkg;

import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.RemoteRepository.Type;
import com.sencha.util.Configuration;

import java.net.URL;
import java.util.List;

public interface RepositoryRemoteManager {

    /**
     * Adds a remote under a new name; the overloads without a type or beta flag fill those in.
     */
    RemoteRepository addRemote(String remoteName, Type type, Configuration c, boolean beta);

	public abstract RemoteRepository addRemote(String remoteName, Type type,
			Configuration c);

	public abstract RemoteRepository addRemote(String remoteName, Configuration c);

	public abstract RemoteRepository addRemote(String remoteName, URL url);

	public abstract RemoteRepository deleteRemote(String remoteName);

	public abstract RemoteRepository findRemote(String remoteName);

	public abstract RemoteRepository getRemote(String remoteName);

	public abstract RemoteRepository findRemote(Package pkg);

	public abstract boolean hasRemote(String remoteName);

	public abstract List<RemoteRepository> getRemotes();

	/**
	 * Visitor for each; returning false stops the walk early.
	 */
	public interface EachRemote {
		/**
		 * 
		 * @param remote the remote being visited
		 * @return true will continue the iteration, false will stop iteration
		 */
		boolean onRemote(RemoteRepository remote);
	}

	public abstract void each(EachRemote each);

	public abstract boolean isEnableBeta();

	public abstract void setEnableBeta(boolean enableBeta);

}
