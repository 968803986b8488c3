/*
 * Supplies FileFilter predicates over container file names: four stateless singletons for fixed
 * name patterns, and a new directory filter per call. The stxt, screen and enumerations checks are
 * case-sensitive, while the script and directory filters lower-case the name first.
 */
package com.oracle.determinations.engine;

import java.util.Objects;

public final class FilesContainerFilters
{
	private FilesContainerFilters()
	{
	}

	public static FilesContainer.FileFilter stxtFilter()
	{
		return StxtFilter.getInstance();
	}

	public static FilesContainer.FileFilter screenFilter()
	{
		return ScreenFilter.getInstance();
	}

	public static FilesContainer.FileFilter enumerationsFilter()
	{
		return EnumerationsFilter.getInstance();
	}

	public static FilesContainer.FileFilter ruleScriptFilter()
	{
		return RuleScriptFilter.getInstance();
	}

	public static FilesContainer.FileFilter directoryFilter(String dir)
	{
		// requireNonNull throws NullPointerException for a null dir before any filter is built.
		return new DirectoryFilter(Objects.requireNonNull(dir));
	}

	private static final class StxtFilter implements FilesContainer.FileFilter
	{
		private static final StxtFilter INSTANCE = new StxtFilter();

		static StxtFilter getInstance()
		{
			return INSTANCE;
		}

		@Override
		public boolean accept(String name)
		{
			// Case-sensitive: "rulebase.stxt" and "rulebase-x.stxt" pass, "Rulebase.stxt" does
			// not.
			return name.startsWith("rulebase") &&
			       name.endsWith(".stxt");
		}
	}

	private static final class ScreenFilter implements FilesContainer.FileFilter
	{
		private static final ScreenFilter INSTANCE = new ScreenFilter();

		static ScreenFilter getInstance()
		{
			return INSTANCE;
		}

		@Override
		public boolean accept(String name)
		{
			return name.startsWith("rulebase") &&
			       name.endsWith(".exs");
		}
	}

	private static final class EnumerationsFilter implements FilesContainer.FileFilter
	{
		private static final EnumerationsFilter INSTANCE = new EnumerationsFilter();

		static EnumerationsFilter getInstance()
		{
			return INSTANCE;
		}

		@Override
		public boolean accept(String name)
		{
			return name.startsWith("rulebase-enumerations.") &&
			       name.endsWith(".xml");
		}
	}

	private static final class RuleScriptFilter implements FilesContainer.FileFilter
	{
		private static final RuleScriptFilter INSTANCE = new RuleScriptFilter();

		static RuleScriptFilter getInstance()
		{
			return INSTANCE;
		}

		@Override
		public boolean accept(String file)
		{
			// Lower-casing first lets "Scripts/Main.JS" match as well as "scripts/main.js".
			String lowerFile = file.toLowerCase();
			return lowerFile.startsWith("scripts/") && lowerFile.endsWith(".js");
		}
	}

	private static final class DirectoryFilter implements FilesContainer.FileFilter
	{
		private final String dir;
		private final int dirlen;

		DirectoryFilter(String dir)
		{
			// Appending the slash stops "scripts" from matching a sibling such as
			// "scriptsOld/a.js".
			if (!dir.endsWith("/"))
				dir += "/";
			this.dir = dir.toLowerCase();
			this.dirlen = dir.length();
		}

		public boolean accept(String file)
		{
			// The length check rejects the directory's own entry, such as "scripts/" for dir
			// "scripts", while "scripts/a.js" and nested names like "scripts/sub/a.js" pass.
			return file.toLowerCase().startsWith(dir) && file.length() > this.dirlen;
		}
	}
}
