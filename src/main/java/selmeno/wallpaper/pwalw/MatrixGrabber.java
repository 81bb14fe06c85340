package selmeno.wallpaper.pwalw;

/** Square holds one in its field mg; nothing reads the GL matrices from it. */
public class MatrixGrabber {
}
