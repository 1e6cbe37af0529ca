/*
 * Keeps a map of remote repositories keyed by name, filled at construction from each entry under a
 * root directory, with entries that fail to load collected in a separate list. All addRemote
 * overloads funnel into the four-argument form, which creates a cache directory named after the
 * remote under the root and passes the shared configuration as parent. getRemotes and each hide
 * beta remotes unless beta is enabled, while the name lookups and findRemote see every loaded
 * remote.
 */
package com.sencha.tools.pkg;

import static com.sencha.tools.pkg.RemoteRepository.CFG_REPO_REMOTE_BETA;
import static com.sencha.tools.pkg.RemoteRepository.CFG_REPO_REMOTE_URL;

import com.sencha.exceptions.BasicException;
import com.sencha.exceptions.ExArg;
import com.sencha.exceptions.ExNotFound;
import com.sencha.logging.SenchaLogManager;
import com.sencha.tools.pkg.Model.Package;
import com.sencha.tools.pkg.RemoteRepository.Type;
import com.sencha.util.Configuration;

import java.io.File;
import java.io.FileFilter;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class RepositoryRemoteManagerImpl  implements
		RepositoryRemoteManager {
	public RepositoryRemoteManagerImpl(final File dir,final Configuration config) {
		_dir = dir;
		_dir.mkdirs();
		_config = config;
		
		// the filter is used only to visit each remote directory; nothing is collected
		_dir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File remoteDir) {
				try {
					_logger.debug("initializing remote directory {}",remoteDir);
					RemoteRepository remote = new RemoteRepository(remoteDir,config);
					// The map key is the remote's name, which is its directory name.
					_remotes.put(remote.getName(), remote);
				} catch(Exception ex){
					_failedRemotes.add(remoteDir);
					// The stack trace is logged only when debug logging is on; the warning summary
					// below is always logged.
					if(_logger.isDebugEnabled()){
						_logger.error(BasicException.stringify(ex));
					}
				}
				return false;
			}});
		if(_failedRemotes.size() > 0){
			_logger.warn("the following remote package repository directories did not initialize properly :");
			for(final File remote : _failedRemotes){
				_logger.warn("\t - {}",remote);
			}
		}
	}

	public File getDir() {
		return _dir;
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#addRemote(java.lang.String, com.sencha.tools.pkg.RemoteRepository.Type, com.sencha.util.Configuration, boolean)
	 */
	@Override
    public RemoteRepository addRemote(final String name, Type type,
			final Configuration cfg, final boolean isBeta) {
		// Duplicate names among loaded remotes are rejected.
		if (_remotes.containsKey(name)) {
			new ExArg("Remote name already defined: {0}", name).raise();
		}
		File dir = new File(getDir(), name);
                // The beta flag is written into the caller's Configuration, which the constructor
                // then reads.
                cfg.set(CFG_REPO_REMOTE_BETA, isBeta);		
		final RemoteRepository remote = new RemoteRepository(dir, type, cfg, _config);
		_remotes.put(name, remote);
		return remote;
	}

	@Override
    public RemoteRepository addRemote(final String name, Type type,
            final Configuration cfg) {
	    return addRemote(name, type, cfg, false);
	}
	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#addRemote(java.lang.String, com.sencha.util.Configuration)
	 */
	@Override
	public RemoteRepository addRemote(String name, Configuration cfg) {
		// The type is read from cfg, defaulting to HTTP.
		Type type = Type.get(cfg);
		return addRemote(name, type, cfg);
	}

	@Override
	public RemoteRepository addRemote(final String name, final URL url) {
		Configuration c = new Configuration();
		c.set(CFG_REPO_REMOTE_URL, url);
		return addRemote(name, Type.HTTP, c);
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#deleteRemote(java.lang.String)
	 */
	@Override
	public RemoteRepository deleteRemote(final String name) {
		// An unknown name returns null and deletes nothing; a known one is removed from the map
		// and its cache directory deleted.
		RemoteRepository remote = _remotes.remove(name);
		if (remote != null) {
			remote.destroy();
		}
		return remote;
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#findRemote(java.lang.String)
	 */
	@Override
	public RemoteRepository findRemote(String name) {
		return _remotes.get(name);
	}

	@Override
	public RemoteRepository findRemote(Package pkg) {
		// The remote named on the package is preferred; if it is missing or no longer lists the
		// package, every remote is scanned, which may fetch each one's catalog, and beta remotes
		// are included.
		RemoteRepository remote = _remotes.get(pkg.getRemoteName());
		if(remote == null || remote.getPackage(pkg.getCanonicalName()) == null){
			// fall back to the highest-priority remote that has the package
			remote = null;
			for(RemoteRepository rem : _remotes.values()){
				if(rem.getPackage(pkg.getCanonicalName()) != null){
					// The strict comparison keeps the earlier match on equal priority; with A at 1
					// and B at 5 both holding the package, B is chosen, and with equal priorities
					// the result depends on HashMap order.
					if(remote == null || remote.getPriority() < rem.getPriority()){
						remote = rem;
					}
					
					
				}
			}
		}
		return remote;
	}
	
	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#getRemote(java.lang.String)
	 */
	@Override
	public RemoteRepository getRemote(final String name)
	{
		RemoteRepository    remote = _remotes.get(name);  
		
		if (remote == null)
		{
			// Unlike findRemote, a missing name raises ExNotFound instead of handing back null.
			new ExNotFound("No such remote: {0}", name).raise();
		}
		return remote;
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#hasRemote(java.lang.String)
	 */
	@Override
	public boolean hasRemote(final String name)
	{
		return _remotes.containsKey(name);
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#getRemotes()
	 */
	@Override
	public List<RemoteRepository> getRemotes()
	{
		// A new list is built on each call, in HashMap order rather than by priority.
		List<RemoteRepository> remotes = new ArrayList<RemoteRepository>();
		for(RemoteRepository remote : _remotes.values()){
		    if (remote.isBeta() && !isEnableBeta()) {
		        continue;
		    }
		    remotes.add(remote);
		}
		return remotes;
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#each(com.sencha.tools.pkg.RepositoryRemoteManager.EachRemote)
	 */
	@Override
	public void each(EachRemote each) {
		for(RemoteRepository remote : getRemotes()){
			if(!each.onRemote(remote)){
				break;
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#isEnableBeta()
	 */
	@Override
	public boolean isEnableBeta() {
		return _enableBeta;
	}

	/* (non-Javadoc)
	 * @see com.sencha.tools.pkg.RepositoryRemoteManager#setEnableBeta(boolean)
	 */
	@Override
	public void setEnableBeta(boolean enableBeta) {
		_enableBeta = enableBeta;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<File> getFailedRemotes(){
		return _failedRemotes;
	}
	
	private final Map<String, RemoteRepository>	_remotes	= new HashMap<String, RemoteRepository>();
	private final File							 _dir;
	private List<File> _failedRemotes = new ArrayList<File>();
	private static final Logger _logger = SenchaLogManager.getLogger();
	private boolean _enableBeta = false;
    private Configuration _config;
}
