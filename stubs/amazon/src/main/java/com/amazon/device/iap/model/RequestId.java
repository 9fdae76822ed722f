// Stand-in for the Amazon Appstore SDK (not served by any package registry): an opaque request id.
package com.amazon.device.iap.model;

public final class RequestId {
}
