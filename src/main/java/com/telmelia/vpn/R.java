package com.telmelia.vpn;

/**
 * Wrapper class for accessing the generated resource identifiers.
 */
public final class R {
	private R() {}

	/**
	 * Color resources.
	 */
	public static final class color {
		public static int black        = 0x7f050021;
		public static int gold         = 0x7f05005e;
		public static int gold_light   = 0x7f05005f;
		public static int green        = 0x7f050060;
		public static int muted        = 0x7f0502f1;
		public static int panel        = 0x7f0502f4;
		public static int white        = 0x7f05030b;

		private color() {}
	}

	/**
	 * Drawable resources.
	 */
	public static final class drawable {
		public static int action_button        = 0x7f070077;
		public static int dialog_background     = 0x7f070088;
		public static int bottom_navigation        = 0x7f07007a;
		public static int ic_info              = 0x7f07008a;
		public static int ic_profile           = 0x7f070093;
		public static int ic_support           = 0x7f070095;
		public static int input_panel          = 0x7f070097;
		public static int power_button         = 0x7f0700e8;
		public static int server_panel         = 0x7f0700e9;
		public static int telmelia_logo          = 0x7f0700ea;

		private drawable() {}
	}

	/**
	 * Layout resources.
	 */
	public static final class layout {
		public static int activity_main        = 0x7f0b001c;

		private layout() {}
	}

	/**
	 * ID resources.
	 */
	public static final class id {
		public static int statusText           = 0x7f080190;
		public static int powerButton          = 0x7f080149;
		public static int serverPanel          = 0x7f080173;
		public static int serverFlag           = 0x7f080171;
		public static int serverCity           = 0x7f080170;
		public static int serverName           = 0x7f080172;
		public static int vpnPanel             = 0x7f0801d4;
		public static int connectionTimer      = 0x7f080073;
		public static int connectionIp         = 0x7f080071;
		public static int connectionDate       = 0x7f080070;
		public static int connectionSpeed      = 0x7f080072;
		public static int getKeyButton         = 0x7f0800b8;
		public static int infoButton           = 0x7f0800ce;
		public static int activationPanel      = 0x7f080043;
		public static int activateButton       = 0x7f080042;
		public static int activationSupportButton = 0x7f080044;
		public static int supportButton        = 0x7f080195;
		public static int versionText          = 0x7f0801cc;
		public static int profileButton        = 0x7f08014b;
		public static int licenseInput         = 0x7f0800da;
		public static int bottomNavigation     = 0x7f08005a;

		private id() {}
	}

	/**
	 * Style resources.
	 */
	public static final class style {
		public static int TelmeliaDialogTheme     = 0x7f0f0196;
		public static int BottomNavigationLabel  = 0x7f0f0121;
		public static int BottomNavigationItem   = 0x7f0f0120;
		public static int BottomNavigationIcon   = 0x7f0f011f;
		public static int Theme_TelmeliaVPN       = 0x7f0f0278;

		private style() {}
	}
}
