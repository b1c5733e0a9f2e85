package app.netdisk.ui;

public interface SelectionMarker {
}
