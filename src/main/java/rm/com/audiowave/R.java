package rm.com.audiowave;

public final class R {
	private R() {
	}

	public static final class attr {
		private attr() {
		}

		public static final int animateExpansion = 2130968644;
		public static final int chunkHeight = 2130968881;
		public static final int chunkRadius = 2130968882;
		public static final int chunkSpacing = 2130968883;
		public static final int chunkWidth = 2130968884;
		public static final int minChunkHeight = 2130969640;
		public static final int progress = 2130969799;
		public static final int waveColor = 2130970204;
	}

	public static final class styleable {
		private styleable() {
		}

		public static final int[] AudioWaveView = new int[]{attr.animateExpansion, attr.chunkHeight, attr.chunkRadius,
			attr.chunkSpacing, attr.chunkWidth, attr.minChunkHeight, attr.progress, attr.waveColor};
		public static final int AudioWaveView_animateExpansion = 0;
		public static final int AudioWaveView_chunkHeight = 1;
		public static final int AudioWaveView_chunkRadius = 2;
		public static final int AudioWaveView_chunkSpacing = 3;
		public static final int AudioWaveView_chunkWidth = 4;
		public static final int AudioWaveView_minChunkHeight = 5;
		public static final int AudioWaveView_progress = 6;
		public static final int AudioWaveView_waveColor = 7;
	}
}
