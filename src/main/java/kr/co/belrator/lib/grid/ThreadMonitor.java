package kr.co.belrator.lib.grid;

/**
 * ThreadMonitor
 * <p>Marks that the grid download thread runs under GridPlayHelper (DownloadThread tests it for
 * null).</p>
 */
public final class ThreadMonitor {
}
