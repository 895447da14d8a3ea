// Stand-in for the maker's ttnet library: a request's extra settings, the speed limit in bytes per second.
package com.bytedance.ttnet.http

class RequestContext {
    var throttle_net_speed: Long = 0
}
