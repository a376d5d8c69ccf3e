package com.landetro.xedgepro.xposed;

import app.util.ClipEntry;
import app.util.Expression;

// 按名称经 bridge 查询条目
class ResourceLookup implements Expression.ResourceSource {
    final PhoneWindowHook outer;

    ResourceLookup(PhoneWindowHook outer) {
        this.outer = outer;
    }

    @Override
    public int getColorOf(String name) {
        // Both lookups go through bridge.lookup(name). The color is a field of the returned entry,
        // and the font is the entry itself.
        return outer.bridge.lookup(name).value;
    }

    @Override
    public ClipEntry getFontOf(String name) {
        return outer.bridge.lookup(name);
    }
}
