// Stand-in for Umeng push's ITagManager (only its Result type is used, as a parameter type).
package com.umeng.message.common.inter;

public interface ITagManager {
    class Result {
    }
}
