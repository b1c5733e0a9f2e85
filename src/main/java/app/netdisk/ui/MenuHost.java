/*
 * Empty interface with no methods; LocalFileListAdapter implements it and passes itself as the
 * host when it creates its item menus.
 */
package app.netdisk.ui;

public interface MenuHost {
}
