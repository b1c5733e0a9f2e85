package app.cymevio.listing;

import com.selmezo.core.NetDiskCmd;

public abstract class NetDiskAction extends NetDiskCmd
{
    /**
     * Marker interface with no methods. FileActionTask casts it to VideoUrlCallback.
     */
    public interface ActionCallback
    {}
}
