// Stand-in for Play services' Wear data layer (it needs a paired watch and Play services on both
// devices); it replaces the play-services-wearable class of this name. Both halves of this app run
// in one process here, so a message that one side sends reaches the other side's listeners (those
// registered through another client) and the WearableListenerService whose intent filter takes
// its path. Each side sees one connected node, the other side.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultAtOnce;
import com.google.android.gms.common.api.Status;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The static API objects share state across every client in the process: MessageApi keys each
 * listener to the client that added it, and sendMessage numbers requests from one counter.
 */
public class Wearable {
    static final String PEER = "peer";
    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Wearable.API",
            new Api.AbstractClientBuilder<Api.Client, Api.ApiOptions.NoOptions>() {
            }, new Api.ClientKey<Api.Client>());
    public static final Messages MessageApi = new Messages();
    public static final Nodes NodeApi = new Nodes();
    public static final DataItems DataApi = new DataItems();
    public static final Capabilities CapabilityApi = new Capabilities();

    public static final class Messages {
        private final Map<MessageApi.MessageListener, GoogleApiClient> listeners = new ConcurrentHashMap<>();
        private int requestIds;

        public PendingResult<Status> addListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            listeners.put(listener, client);
            return new ResultAtOnce<>(Status.RESULT_SUCCESS);
        }

        public PendingResult<Status> removeListener(GoogleApiClient client, MessageApi.MessageListener listener) {
            listeners.remove(listener);
            return new ResultAtOnce<>(Status.RESULT_SUCCESS);
        }

        /**
         * nodeId is ignored, so any id reaches the other side, unlike Play services, which sends
         * only to the named connected node.
         */
        public PendingResult<MessageApi.SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, final String path, final byte[] data) {
            final int requestId = ++requestIds;
            final MessageEvent event = new Event(path, data, requestId);
            for (final Map.Entry<MessageApi.MessageListener, GoogleApiClient> listener : listeners.entrySet()) {
                if (listener.getValue() != client) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            listener.getKey().onMessageReceived(event);
                        }
                    });
                }
            }
            Context context = client.getContext();
            Intent received = new Intent("com.google.android.gms.wearable.MESSAGE_RECEIVED", Uri.parse("wear://" + PEER + path))
                    .setPackage(context.getPackageName());
            for (ResolveInfo service : context.getPackageManager().queryIntentServices(received, 0)) {
                context.startService(new Intent(received).setClassName(service.serviceInfo.packageName, service.serviceInfo.name)
                        .putExtra(WearableListenerService.EXTRA_DATA, data).putExtra(WearableListenerService.EXTRA_REQUEST_ID, requestId));
            }
            return new ResultAtOnce<>(new MessageApi.SendMessageResult() {
                @Override
                public int getRequestId() {
                    return requestId;
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    public static final class Nodes {
        public PendingResult<NodeApi.GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final Node peer = new Node() {
                @Override
                public String getId() {
                    return PEER;
                }

                @Override
                public String getDisplayName() {
                    return PEER;
                }

                @Override
                public boolean isNearby() {
                    return true;
                }
            };
            return new ResultAtOnce<>(new NodeApi.GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return Collections.singletonList(peer);
                }

                @Override
                public Status getStatus() {
                    return Status.RESULT_SUCCESS;
                }
            });
        }
    }

    public static final class DataItems {
        /**
         * This only reports success: no data item is kept or delivered, unlike Play services,
         * which syncs it to other nodes.
         */
        public PendingResult<Status> putDataItem(GoogleApiClient client, PutDataRequest request) {
            return new ResultAtOnce<>(Status.RESULT_SUCCESS);
        }
    }

    public static final class Capabilities {
        /**
         * The listener is never called here, unlike Play services, which reports capability
         * changes to it.
         */
        public PendingResult<Status> addListener(GoogleApiClient client, CapabilityApi.CapabilityListener listener, Uri uri, int filterType) {
            return new ResultAtOnce<>(Status.RESULT_SUCCESS);
        }
    }

    static final class Event implements MessageEvent {
        private final String path;
        private final byte[] data;
        private final int requestId;

        Event(String path, byte[] data, int requestId) {
            this.path = path;
            this.data = data;
            this.requestId = requestId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return PEER;
        }
    }
}
