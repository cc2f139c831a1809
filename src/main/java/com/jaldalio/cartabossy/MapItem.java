package com.jaldalio.cartabossy;

/**
 * One map of the welcome list: fields 0, 1 and 4 of its record (id, name, storage path).
 */
public class MapItem
{
    private final String id;
    private final String name;
    private final String storageLocation;

    public MapItem(String id, String name, String storageLocation)
    {
        this.id = id;
        this.name = name;
        this.storageLocation = storageLocation;
    }

    public String getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getStorageLocation()
    {
        return storageLocation;
    }
}
