package com.tallelia.vendeur;

public final class R {

	private R() {}

	public static final class color {
		private color() {}
		public static int ic_launcher_background = 0x7f010000;
	}
	public static final class drawable {
		private drawable() {}
		public static int ic_launcher_background = 0x7f020001;
		public static int ic_launcher_foreground = 0x7f020002;
		public static int splash = 0x7f020003;
	}
	public static final class id {
		private id() {}
		public static int korex_progress = 0x7f030000;
		public static int korex_webview = 0x7f030001;
	}
	public static final class layout {
		private layout() {}
		public static int activity_main = 0x7f040000;
	}
	public static final class mipmap {
		private mipmap() {}
		public static int ic_launcher = 0x7f050000;
		public static int ic_launcher_foreground = 0x7f050001;
		public static int ic_launcher_round = 0x7f050002;
	}
	public static final class string {
		private string() {}
		public static int app_name = 0x7f060000;
		public static int custom_url_scheme = 0x7f060001;
		public static int package_name = 0x7f060002;
		public static int title_activity_main = 0x7f060003;
	}
	public static final class style {
		private style() {}
		public static int AppTheme = 0x7f070000;
		public static int AppTheme_NoActionBar = 0x7f070001;
		public static int AppTheme_NoActionBarLaunch = 0x7f070002;
	}
	public static final class xml {
		private xml() {}
		public static int file_paths = 0x7f080000;
	}
}
