// Stand-in for the host platform's resource manager, written from this project's calls: the
// text as written (one language).
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
