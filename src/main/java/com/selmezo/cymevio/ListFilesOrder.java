/*
 * Sort keys for one folder's file listing: name, time or size.
 */
package com.selmezo.cymevio;

/**
 * 用于获取文件列表时，表明该文件夹下文件的排序方式
 */
public enum ListFilesOrder {
    name,
    time,
    size
}
