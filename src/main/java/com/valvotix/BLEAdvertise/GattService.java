/*
 * Runs a BLE peripheral as a bound, sticky Android service. Each start command opens a GATT
 * server, registers one primary service with a read and a write characteristic, and begins
 * connectable advertising of the same service UUID. The server callback assembles text written by
 * a central, answers descriptor writes, records connections in the paired-device table through
 * EventUploader, posts status notifications and sends BLE_DATA broadcasts. A bound client gets the
 * service from LocalBinder and registers one GattEventListener, which receives forwarded writes,
 * connected devices and disconnect events. The server, service and characteristics sit in static
 * fields so other code can reach them.
 */
package com.valvotix.BLEAdvertise;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.core.app.NotificationCompat;

import timber.log.Timber;

import com.valvotix.CrossHtmlVideo.EventUploader;
import com.valvotix.location.MipmapIds;
import com.valvotix.location.StringIds;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattService extends Service {

	/**
	 * The advertised UUID has the same value as gattServiceUuid, so a scanner filtering on it
	 * finds the service that the GATT server hosts.
	 */
	public static final ParcelUuid advertiseServiceUuid = ParcelUuid
			.fromString("713d0001-503e-4c75-ba94-3148f18d941e");
	public static final UUID gattServiceUuid = UUID
			.fromString("713d0001-503e-4c75-ba94-3148f18d941e"); //My service
	public static final UUID writeCharacteristicUuid = UUID
			.fromString("713d0002-503e-4c75-ba94-3148f18d941e"); //My writeable characteristic
	public static final UUID readCharacteristicUuid = UUID
			.fromString("713d0003-503e-4c75-ba94-3148f18d941e"); //My readable characteristic
	public static final UUID clientConfigDescriptorUuid = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb"); //Client characteristic configuration descriptor


	private BluetoothLeAdvertiser advertiser;
	/**
	 * Static, so the server opened by the latest start command is shared with any code that reads
	 * it; setupGattService and the descriptor-write reply both use it.
	 */
	public static BluetoothGattServer gattServer;
	public static BluetoothGattService gattService;

	/**
	 * Built with the service as Context; SQLiteOpenHelper does not open the database until the
	 * first query, so creating it during field setup does not touch storage.
	 */
	EventUploader database = new EventUploader(this);

	//Received  & Writeable characteristic
	public static BluetoothGattCharacteristic readCharacteristic,
			writeCharacteristic;

	/**
	 * Holds the text gathered from successive write requests since a chunk containing "Remote;"
	 * arrived; receivingData stays true until the gathered text contains the "AEOM" end marker.
	 */
	String pendingData = "";
	boolean receivingData = false;

	public static List<String> receivedMessages = new ArrayList<String>();

	private BluetoothAdapter bluetoothAdapter;

	GattEventListener eventListener;
	private final IBinder binder = new LocalBinder();

	final StringBuilder logBuffer = new StringBuilder();

	public static int connectionStatusCode;
	public static int errorCode;
	public static String statusText;

	public static boolean advertising;
	public static boolean advertisingEnabled;

	/**
	 * startAdvertising turns this off when the adapter name is too long, and nothing turns it back
	 * on for this instance.
	 */
	boolean includeDeviceName = true;

	private boolean connected;

	/**
	 * Handed to clients from onBind. attachListener keeps a single listener, so a later call
	 * replaces the earlier one, and it returns the running service for direct calls such as
	 * isConnected.
	 */
	public class LocalBinder extends Binder {
		public GattService attachListener(GattEventListener listener) {
			eventListener = listener;
			return GattService.this;
		}
	}

	/**
	 * Both outcomes of startAdvertising are reported only as a user notification; the failure
	 * message carries the platform's error code.
	 */
	private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
		@SuppressLint("Override")
		@Override
		public void onStartFailure(int errorCode) {

			String errorMessage = "Advertisement failed error code: "
					+ errorCode;
			showNotification(errorMessage);
		}

		@SuppressLint("Override")
		@Override
		public void onStartSuccess(AdvertiseSettings settingsInEffect) {
			String statusText = "Advertisement successful";
			showNotification(statusText);
		}

	};
	BluetoothDevice connectedDevice;

	private BluetoothGattServerCallback gattServerCallback = new BluetoothGattServerCallback() {

		@Override
		public void onExecuteWrite(BluetoothDevice device, int requestId,
								   boolean execute) {
			super.onExecuteWrite(device, requestId, execute);
		}

		@Override
		public void onCharacteristicReadRequest(BluetoothDevice device,
												int requestId, int offset,
												BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicReadRequest(device, requestId, offset,
					characteristic);
		}

		@Override
		public void onMtuChanged(BluetoothDevice device, int mtu) {
			super.onMtuChanged(device, mtu);
		}

		// Chunks are decoded with the platform default charset. Example: the writes "Remote;ab",
		// "cd", "AEOM" are handled as follows. The first sets receivingData and returns. The
		// second is appended, and because no marker has arrived yet it still falls through to the
		// listener. The third is appended, so "abcd" goes out as a REC_DATA broadcast and
		// pendingData is emptied. Writes outside such a message, and null values, go straight to
		// the listener.
		@Override
		public void onCharacteristicWriteRequest(BluetoothDevice device,
												 int requestId, BluetoothGattCharacteristic characteristic,
												 boolean preparedWrite, boolean responseNeeded, int offset,
												 byte[] value) {
			super.onCharacteristicWriteRequest(device, requestId,
					characteristic, preparedWrite, responseNeeded, offset,
					value);
			Timber.d("onCharacteristicWriteRequest");
			if(value!=null ){
				String str=new String(value);
				// "Remote;" starts a message that is collected until the "AEOM" marker arrives
				if(str.contains("Remote;")){

					receivingData = true;
					pendingData = pendingData.concat(str);
					return;
				}else if(receivingData){
					pendingData = pendingData.concat(str);
					// contains checks the whole gathered text, so a marker split across two
					// chunks, such as "AE" then "OM", is still found.
					if(pendingData.contains("AEOM")){
						receivingData = false;
						// The command between "Remote;" and "AEOM" goes to the open player.
						String command = pendingData.substring(pendingData.indexOf("Remote;") + 7, pendingData.indexOf("AEOM"));
						pendingData = "";
						sendBroadcast(new Intent("REC_DATA").setPackage(getPackageName()).putExtra("data", command));
						return;
					}
				}
			}
			// The listener is optional; when none is attached, the write ends after being logged.
			if (eventListener != null) {
				eventListener.onCharacteristicWrite(device, requestId,
						characteristic, preparedWrite, responseNeeded, offset,
						value);
			}

		}

		@Override
		public void onDescriptorReadRequest(BluetoothDevice device,
											int requestId, int offset, BluetoothGattDescriptor descriptor) {
			super.onDescriptorReadRequest(device, requestId, offset, descriptor);
		}

		@Override
		public void onServiceAdded(int status, BluetoothGattService service) {
			super.onServiceAdded(status, service);
		}

		@Override
		public void onNotificationSent(BluetoothDevice device, int status) {
			super.onNotificationSent(device, status);
		}

		// Every descriptor write is answered with success, echoing the same offset and value. This
		// includes writes to the client configuration descriptor that turns on notifications. The
		// value is not stored by this code.
		@Override
		public void onDescriptorWriteRequest(BluetoothDevice device,
											 int requestId, BluetoothGattDescriptor descriptor,
											 boolean preparedWrite, boolean responseNeeded, int offset,
											 byte[] value) {
			super.onDescriptorWriteRequest(device, requestId, descriptor,
					preparedWrite, responseNeeded, offset, value);

			gattServer.sendResponse(device,
					requestId,
					BluetoothGatt.GATT_SUCCESS,
					offset,
					value);
		}

		// On connect, the device address is inserted into the device_name column only when
		// isDevicePaired, which matches that same column, finds no row, so reconnects add no
		// duplicates. On disconnect, every row of paired_devices is deleted, not only the row for
		// this device.
		@Override
		public void onConnectionStateChange(BluetoothDevice device, int status,
											int newState) {
			super.onConnectionStateChange(device, status, newState);
			if (newState == BluetoothGatt.STATE_CONNECTED) {
				connected = true;
				setConnectedDevice(device);
				if(!GattService.this.database.isDevicePaired(device.getAddress())){
					GattService.this.database.insertPairedDevice(device.getAddress(), "Android", "Connected");
				}
				showNotification("Device Connected");
				if (eventListener != null) {
					eventListener.onDeviceConnected(device);
				}
				// Receivers filter on the BLE_DATA action and read "Connected" or "Disconnected"
				// from the data extra.
				sendBroadcastData("Connected");

			} else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
				connected = false;
				showNotification("Device Disconnected");
				sendBroadcastData("Disconnected");
				database.deleteAllPairedDevices();
				if (eventListener != null) {
					eventListener.onDisconnected(newState);
				}
			}

		}

	};

	/**
	 * Needs bluetoothAdapter, which startGattServer assigns just before calling this. The 31-byte
	 * advertising data holds the flags (3 bytes), the 128-bit service UUID (18) and the name's
	 * header (2), so a name of more than 8 characters, such as a 9-character one, is left out
	 * and only the service UUID is sent. With Bluetooth off there is no advertiser, and nothing
	 * is advertised.
	 */
	private void startAdvertising() {
		advertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
		int maxNameLength = 8;
		if (advertiser == null) {
			return;
		}

		if (bluetoothAdapter.getName() == null || bluetoothAdapter.getName().length() > maxNameLength) {
			includeDeviceName = false;
		}

		AdvertiseData data = buildAdvertiseData();

		AdvertiseSettings settings = buildAdvertiseSettings();
		advertiser.startAdvertising(settings, data, advertiseCallback);
		advertising = true;
	}

	/**
	 * Connectable so that centrals can open a GATT connection to the server. Balanced mode trades
	 * scan latency against power. No timeout is set, so advertising runs until stopAdvertising or
	 * onDestroy.
	 */
	private AdvertiseSettings buildAdvertiseSettings() {

		AdvertiseSettings.Builder settingsBuilder = new AdvertiseSettings.Builder();

		settingsBuilder.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED);
		settingsBuilder.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH);
		settingsBuilder.setConnectable(true);
		return settingsBuilder.build();

	}

	private AdvertiseData buildAdvertiseData() {

		AdvertiseData.Builder dataBuilder = new AdvertiseData.Builder();
		dataBuilder.addServiceUuid(advertiseServiceUuid);

		if (includeDeviceName) {
			dataBuilder.setIncludeDeviceName(true);
		}
		return dataBuilder.build();

	}

	/**
	 * Gives both characteristics the same properties: readable, writable without response,
	 * notifiable and broadcast, with read and write permission. Requires gattServer to be open
	 * already, because the finished service is added to it at the end.
	 */
	private void setupGattService() {

		gattService = new BluetoothGattService(gattServiceUuid,
				BluetoothGattService.SERVICE_TYPE_PRIMARY);

		readCharacteristic = new BluetoothGattCharacteristic(
				readCharacteristicUuid, BluetoothGattCharacteristic.PROPERTY_BROADCAST
				| BluetoothGattCharacteristic.PROPERTY_READ
				| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ
						| BluetoothGattCharacteristic.PERMISSION_WRITE);

		writeCharacteristic = new BluetoothGattCharacteristic(
				writeCharacteristicUuid,
				BluetoothGattCharacteristic.PROPERTY_BROADCAST
						| BluetoothGattCharacteristic.PROPERTY_READ
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
						| BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE
						| BluetoothGattCharacteristic.PERMISSION_READ);

		BluetoothGattDescriptor clientConfig = new BluetoothGattDescriptor(
				clientConfigDescriptorUuid,
				BluetoothGattDescriptor.PERMISSION_READ
						| BluetoothGattDescriptor.PERMISSION_WRITE);

		// Characteristics need the CCC descriptor to turn on notifications when the read characteristic changes.
		// A descriptor belongs to one characteristic, so each gets its own.
		readCharacteristic.addDescriptor(clientConfig);
		writeCharacteristic.addDescriptor(new BluetoothGattDescriptor(clientConfigDescriptorUuid,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));

		gattService.addCharacteristic(readCharacteristic);
		gattService.addCharacteristic(writeCharacteristic);

		// Adding a service completes asynchronously; the result arrives in onServiceAdded, which
		// only calls the base method.
		gattServer.addService(gattService);
		advertising = true;
	}

	/**
	 * Order matters here. The server must exist before setupGattService adds the service to it,
	 * and the adapter must be fetched before startAdvertising reads its name and advertiser.
	 */
	private void startGattServer() {

		BluetoothManager bluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(
						Context.BLUETOOTH_SERVICE);
		// A later start command replaces the server that an earlier one opened.
		if (gattServer != null) {
			gattServer.close();
		}
		gattServer = bluetoothManager.openGattServer(this,
				gattServerCallback);

		setupGattService();

		bluetoothAdapter = bluetoothManager.getAdapter();

		startAdvertising();

	}

	/**
	 * Does nothing before the first start command, because bluetoothAdapter stays null until
	 * startGattServer runs. It also does nothing while Bluetooth is off.
	 */
	public void stopAdvertising() {
		if (bluetoothAdapter != null && advertiser != null && bluetoothAdapter.isEnabled()) {
			advertiser.stopAdvertising(advertiseCallback);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {

		if (bluetoothAdapter != null && advertiser != null && bluetoothAdapter.isEnabled()) {
			advertiser.stopAdvertising(advertiseCallback);
		}
		if (gattServer != null) {
			gattServer.close();
		}

		super.onDestroy();
	}

	/**
	 * Each start resets the message list and log buffer, then opens a new server; START_STICKY
	 * asks the system to recreate the service if it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		receivedMessages.clear();
		logBuffer.setLength(0);
		startGattServer();

		return START_STICKY;
	}

	/**
	 * Returning true makes the system call onRebind when a client binds again after all clients
	 * have unbound.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	private static int notificationId;

	/**
	 * Builds a status notification from the launcher drawable and the app name string, with the
	 * message as its text, then adds default vibration and sound.
	 */
	private void showNotification(String message) {

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// build notification
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
				this)
				.setSmallIcon(MipmapIds.ic_launcher).setContentTitle(
						getString(StringIds.app_name));
		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.bigText(message);
		notificationBuilder.setStyle(style);
		notificationBuilder.setAutoCancel(false);
		notificationBuilder.setContentText(message);
		Notification notification = notificationBuilder.build();
		// Using |= keeps any defaults the builder already set while adding vibrate and sound.
		notification.defaults |= Notification.DEFAULT_VIBRATE;
		notification.defaults |= Notification.DEFAULT_SOUND;

		// notificationId is never assigned, so it stays 0 and each notification replaces the one
		// before it.
		mNotificationManager.notify(notificationId, notification);

	}

	public BluetoothDevice getConnectedDevice() {
		return connectedDevice;
	}

	public void setConnectedDevice(BluetoothDevice connectedDevice) {
		this.connectedDevice = connectedDevice;
	}

	/**
	 * Euclid's algorithm by recursion: gcd(12, 8) calls gcd(8, 4), then gcd(4, 0), which returns
	 * 4; gcd(x, 0) returns x.
	 */
	public int gcd(int a, int b) {
		if (b != 0)
			return gcd(b, a % b);
		return a;
	}

	/**
	 * Sends the given data as a "BLE_DATA" broadcast.
	 */
	private void sendBroadcastData(String data) {
		Intent intent = new Intent("BLE_DATA");
		intent.putExtra("data", data);
		sendBroadcast(intent);
	}

	/**
	 * Set on connect and cleared on disconnect by the connection callback, so it reflects only the
	 * latest event, not a count of devices.
	 */
	public boolean isConnected() {
		return connected;
	}
}
