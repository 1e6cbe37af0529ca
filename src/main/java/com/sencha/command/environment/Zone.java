/*
 * Defines five zones, each with a label from getDescription and a fixed rule for important(zone).
 * FRAMEWORK counts only itself, WORKSPACE adds itself, and APP_PKG adds itself. APP and PKG each
 * count those three plus themselves, so neither counts the other.
 */
package com.sencha.command.environment;

public enum Zone {

	FRAMEWORK {
		@Override
		public String getDescription() {
			return "framework";
		}
		@Override
		public boolean important(Zone zone) {
			return zone == FRAMEWORK;
		}
	},
	
	WORKSPACE {
		@Override
		public String getDescription() {
			return "workspace";
		}
		@Override
		public boolean important(Zone zone) {
			return zone == FRAMEWORK || zone == WORKSPACE;
		}
	},
	
	APP_PKG {
		@Override
		public String getDescription() {
			return "application or package";
		}
		@Override
		public boolean important(Zone zone) {
			return zone == FRAMEWORK || zone == WORKSPACE || zone == APP_PKG;
		}
	},

	APP {
		@Override
		public String getDescription() {
			return "application";
		}
		@Override
		public boolean important(Zone zone) {
			return zone == FRAMEWORK || zone == WORKSPACE || zone == APP_PKG || zone == APP;
		}
	},

	PKG {
		@Override
		public String getDescription() {
			return "package";
		}
		@Override
		public boolean important(Zone zone) {
			return zone == FRAMEWORK || zone == WORKSPACE || zone == APP_PKG || zone == PKG;
		}
	};

	public abstract String getDescription();
	/**
	 * The result is not symmetric: for example, FRAMEWORK.important(WORKSPACE) is false, while
	 * WORKSPACE.important(FRAMEWORK) is true.
	 */
	public abstract boolean important(Zone zone);
}
