/*
 * Picks one version of every required package from a catalog and orders the result so that
 * dependencies come before the packages that need them. Requirements arrive as Interests, a source
 * name plus a versioned requirement, and each canonical package name gets one Requirement that
 * narrows its compatible catalog versions as interests come in. An interest that none of the
 * remaining versions match becomes a conflict: HARD when no catalog version matches it at all,
 * SOFT otherwise. The resolver's own level is taken from each requirement's first conflict and
 * stays HARD once HARD. applyTransitivity feeds back the requirements of selected packages until
 * no new names appear, and getPackages returns the chosen versions topologically sorted, or raises
 * or returns empty on conflict.
 */
package com.sencha.tools.pkg;

import com.sencha.exceptions.ExVersion;
import com.sencha.logging.SenchaLogManager;
import com.sencha.util.CollectionUtil;
import com.sencha.util.StringUtil;
import com.sencha.util.VersionedName;
import com.sencha.util.functional.Action;
import com.sencha.util.functional.Func;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class PackageResolver
{
	/**
	 * Pairs a requirement with the name of what asked for it, a package name or "<root>". The
	 * available count is set only when the interest conflicts, and counts the catalog versions
	 * that match it.
	 */
	public static class Interest
	{
		public Interest(String source, VersionedName req)
		{
			_require = req;
			_source = source;
		}

		@Override
		public String toString()
		{
			return _source + ": " + _require;
		}

		public int getAvailableCount()
		{
			return _availableCount;
		}

		public void setAvailableCount(int c)
		{
			_availableCount = c;
		}

		public String getPackageName()
		{
			return _require.getName();
		}

		public String getSource()
		{
			return _source;
		}

		public VersionedName getRequirement()
		{
			return _require;
		}

		private final VersionedName _require;
		private final String _source;
		private int _availableCount;
	}

	/**
	 * State for one package name. _available is the full sorted series; _compatible starts as that
	 * same list object and is replaced by a filtered copy the first time an interest excludes some
	 * versions, so _available itself is never filtered.
	 */
	public class Requirement
	{
		public List<Interest> getConflicts()
		{
			return _conflicts;
		}

		public Conflict getConflict()
		{
			return _conflict;
		}

		public Model.Package getPackage()
		{
			if (hasConflict())
				return null;

			// An empty series always gives a HARD conflict in add, so without a conflict this list
			// holds at least one version; the last one in sorted order is chosen.
			int index = _compatible.size() - 1;
			return _compatible.get(index);
		}

		public String getPackageName()
		{
			return _pkgName;
		}

		public boolean hasConflict()
		{
			return _conflict != null;
		}

		public void logConflicts()
		{
			if (!hasConflict())
				return;

			_logger.error("Cannot satisfy requirements for \"{}\"!", _pkgName);

			if (!_available.isEmpty())
			{
				_logger.info("   The following versions are available:");
				for (Model.Package pkg : _available)
				{
					_logger.info("      {} ( ... compatible back to {})",
							pkg.getVersion(), pkg.getCompatVersion());
				}
			}

			if (!_sources.isEmpty())
			{
				_logger.info("   The following versions can be satisfied:");
				for (Interest src : _sources)
				{
					_logger.info("      {}", src);
				}
			}

			// Each conflicting interest shows how many catalog versions match it, e.g. "(2
			// matches)" or "(1 match)", or "(No matches!)" at error level when none do.
			if (!_conflicts.isEmpty())
			{
				_logger.error("   The following versions cannot be satisfied:");
				for (Interest src : _conflicts)
				{
					int count = src.getAvailableCount();
					if (count == 0)
					{
						_logger.error("      {} (No matches!)", src);
					}
					else
					{
						_logger.warn("      {} ({} match{})", src, count, (count > 1)?"es":"");
					}
				}
			}
		}

		Requirement(String pkgName, List<Model.Package> available)
		{
			// Sorts the caller's list in place; getPackage relies on this order.
			Collections.sort(available);

			_compatible = available;
			_available = available;

			_pkgName = pkgName;
		}

		void add(Interest interest)
		{
			VersionedName requirement = interest.getRequirement();

			// Example with versions 1.0, 2.0, 3.0: a requirement matching 2.0 and 3.0 sets both
			// flags, goes into _sources and narrows _compatible to [2.0, 3.0]. A later one
			// matching only 1.0 matches nothing compatible, finds one match in _available and
			// gives a SOFT conflict.
			boolean incompat = false;
			boolean compat = false;
			for (Model.Package pkg : _compatible)
			{
				_logger.debug("Checking pkg {} against {}", pkg.getCanonicalName(), requirement);
				if (requirement.match(pkg.getVersionRange()))
				{
					compat = true;
				}
				else
				{
					incompat = true;
				}
			}

			if (compat)
			{
				_sources.add(interest);

				if (incompat)
				{
					List<Model.Package> was = _compatible;

					_compatible = new ArrayList<Model.Package>();
					for (Model.Package pkg : was)
					{
						if (requirement.match(pkg.getVersionRange()))
						{
							_compatible.add(pkg);
						}
					}
				}
			}
			else
			{
				// Counting against _available rather than _compatible separates requirements no
				// version could ever meet (HARD) from ones that only clash with earlier interests
				// (SOFT).
				int count = 0;
				for (Model.Package pkg : _available)
				{
					if (requirement.match(pkg.getVersionRange()))
					{
						++count;
					}
				}

				interest.setAvailableCount(count);

				if (count == 0)
				{
					_conflict = Conflict.HARD;
				}
				else if (_conflict != Conflict.HARD)
				{
					_conflict = Conflict.SOFT;
				}

				// The requirement registers with the resolver only on its first conflict, so it
				// appears once in getConflicts, and the resolver's level is copied at that moment.
				if (_conflicts.isEmpty())
				{
					addConflict(this);
				}

				_conflicts.add(interest);
			}
		}

		private final List<Interest> _conflicts = new ArrayList<>();
		private final List<Interest> _sources = new ArrayList<>();
		private final String _pkgName;
		private List<Model.Package> _compatible;
		private final List<Model.Package> _available;
		private Conflict _conflict;
	}

	/**
	 * Adds the requirement to the conflict list and copies its level to the resolver unless the
	 * resolver is already HARD.
	 */
	private void addConflict(Requirement req)
	{
		if ((req._pkgName.equals(PACKAGE_LOCALE)) &&
				req._sources.isEmpty() && Conflict.HARD.equals(_conflict))
		{
			// A locale requirement that nothing satisfied is not recorded
			// once a hard conflict is already known.
			return;
		}

		_conflictRequirements.add(req);

		if (_conflict != Conflict.HARD)
			_conflict = req.getConflict();
	}


	public enum Conflict
	{
		HARD,
		SOFT
	}

	public PackageResolver(Model.Catalog catalog)
	{
		_catalog = catalog;
	}

	public PackageResolver add(Interest interest)
	{
		// Canonical names let aliases share one Requirement; the first time a name is seen, its
		// whole catalog series is loaded.
		String pkgName = _catalog.getCanonicalName(interest.getPackageName());

		Requirement req = _requirements.get(pkgName);
		if (req == null)
		{
			req = new Requirement(pkgName,
					_catalog.getPackageSeries(pkgName));
			_requirements.put(pkgName, req);
		}

		req.add(interest);
		return this;
	}

	public <T extends Model.AppOrPackage> PackageResolver add(Collection<T> pkgs)
	{
		for (T pkg : pkgs)
			add(pkg);

		return this;
	}

	/**
	 * Null is ignored. For a package, its extend target is added to its requirements unless a
	 * requirement with the same name is already listed; applications contribute only their
	 * requires.
	 */
	public PackageResolver add(Model.AppOrPackage pkg)
	{
		if (pkg != null)
		{
			List<VersionedName> requires = pkg.getRequires();
			String extend = null;
			if (pkg instanceof Model.Package)
			{
				final Model.Package pkginst = (Model.Package)pkg;
				extend = _catalog.getCanonicalName(
						pkginst.getExtend());

				// The package's own canonical versioned name is required from source "<root>", so
				// a package being resolved constrains its own entry.
				add("<root>", pkginst.getCanonicalName());
			}

			if (!StringUtil.isNullOrEmpty(extend))
			{
				VersionedName extendName = VersionedName.parse(extend);
				boolean found = false;
				for (VersionedName req : requires)
				{
					if (req.getName().equals(extendName.getName()))
						found = true;
				}

				if (!found)
				{
					requires.add(extendName);
				}
			}

			add(pkg.getName(), requires);
		}

		return this;
	}

	public PackageResolver add(String source, VersionedName require)
	{
		return add(new Interest(source, require));
	}

	public PackageResolver add(String source, Collection<VersionedName> requires)
	{
		for (VersionedName req : requires)
			add(source, req);

		return this;
	}

	/**
	 * Each pass resolves the current selection and adds the requirements of every chosen package,
	 * stopping when a pass adds no new package name. With A requiring B and B requiring C, the
	 * first pass adds C and the second adds nothing. Interests are re-added on every pass, and any
	 * conflict raises from getPackages.
	 */
	public PackageResolver applyTransitivity()
	{
		int countBefore, countAfter;

		do {
			countBefore = _requirements.size();
			List<Model.Package> pkgs = getPackages();
			for (Model.Package pkg : pkgs)
			{
				add(pkg);
			}

			countAfter = _requirements.size();

		} while (countBefore != countAfter);

		return this;
	}

	public Model.Package get(String packageName)
	{
		// Resolves and sorts everything on each call, then searches by plain name; a conflict
		// raises here.
		List<Model.Package> packages = getPackages();
		for (Model.Package pkg : packages)
		{
			if (packageName.equals(pkg.getName()))
			{
				return pkg;
			}
		}

		return null;
	}

	public Model.Package get(VersionedName packageName)
	{
		return get(packageName.getName());
	}

	public Conflict getConflict()
	{
		return _conflict;
	}

	public List<Requirement> getConflicts()
	{
		return _conflictRequirements;
	}

	public boolean hasConflicts()
	{
		return _conflict != null;
	}

	public void logConflicts()
	{
		for (Requirement req : _conflictRequirements)
		{
			req.logConflicts();
		}
	}

	public List<Model.Package> getPackages()
	{
		return getPackages(false);
	}

	public List<Model.Package> getPackages(boolean skipException)
	{
		// With skipException false a conflict logs and raises; with true it logs and an
		// empty list is returned.
		if (hasConflicts())
		{
			logConflicts();
			if (skipException)
				return new ArrayList<>();
			else
				new ExVersion("Cannot resolve package requirements").raise();
		}

		// One package per requirement, in the order names were first added, before sorting.
		List<Model.Package> pkgs = new ArrayList<Model.Package>();
		for (Requirement req : _requirements.values())
		{
			pkgs.add(req.getPackage());
		}

		return topoSort(pkgs);
	}

	/**
	 * Depth-first visit: a package first visits its extend target and required packages that are
	 * still in the map, then appends itself, so dependencies precede dependents. Removing it from
	 * the map before recursing stops a cycle from looping, and names not in the input are ignored.
	 */
	private List<Model.Package> topoSort(List<Model.Package> input)
	{
		final List<Model.Package> sorted = new ArrayList<Model.Package>();

		final Map<String, Model.Package> map = CollectionUtil.map(input, new Func<Model.Package, String>(){
			@Override
			public String map(Model.Package i)
			{
				return i.getName();
			}
		});

		Action<Model.Package> topo = new Action<Model.Package>(){
			@Override
			public void process(Model.Package pkg)
			{
				if (!map.containsKey(pkg.getName()))
					return;

				map.remove(pkg.getName());

				if (!StringUtil.isNullOrEmpty(pkg.getExtend()))
				{
					String extend = pkg.getExtend();
					if (map.containsKey(extend))
						process(map.get(extend));
				}

				for (VersionedName r : pkg.getRequires())
				{
					if (map.containsKey(r.getName()))
						process(map.get(r.getName()));
				}

				sorted.add(pkg);
			}
		};

		// framework packages are visited first
		CollectionUtil.wrap(input).doSort(new Comparator<Model.Package>(){
			@Override
			public int compare(Model.Package pkg1, Model.Package pkg2)
			{
				if (pkg1.getType().isFramework())
				{
					if (!pkg2.getType().isFramework())
						return -1;
				}
				else if (pkg2.getType().isFramework())
				{
					return 1;
				}

				return 0;
			}}).apply(topo);

		return sorted;
	}

	private static final String PACKAGE_LOCALE = "locale";
	private static final Logger _logger = SenchaLogManager.getLogger();
	private final Model.Catalog _catalog;
	private final List<Requirement> _conflictRequirements = new ArrayList<>();
	/**
	 * Keyed by canonical package name; insertion order is kept.
	 */
	private final Map<String, Requirement> _requirements = new LinkedHashMap<>();
	/**
	 * Null means no conflict has been recorded.
	 */
	private Conflict _conflict;
}
