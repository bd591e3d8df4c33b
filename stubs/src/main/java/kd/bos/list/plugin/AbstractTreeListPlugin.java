// Stand-in for the host platform's tree-list plug-in base, written from this project's calls.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
