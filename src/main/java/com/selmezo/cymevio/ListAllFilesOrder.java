/*
 * Sort keys for listing all files: name, time or size.
 */
package com.selmezo.cymevio;

/**
 * 用于获取所有文件时，表明文件的排序方式
 */
public enum ListAllFilesOrder {
    name,
    time,
    size
}
