package sydario;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;

final class BinaryMessageImpl implements BinaryMessage{

	
	protected byte[] payloadData;
	protected String address;
	protected long timestamp;

	/**
	 * 表示发送二进制短信的对象实例
	 * @param address： 接收信息的地址
	 * @param data：实际要传输的二进制数据
	 */
	protected BinaryMessageImpl(String address,byte[] data){
		super();
		this.payloadData = data;
		this.address = address;
		// The timestamp is fixed when the object is built, and the setters never change it.
		this.timestamp = System.currentTimeMillis();
	}
	/**
	 * 获取实际要传输的二进制数据
	 * @return 二进制数据数组  
	 */
	public final byte[] getPayloadData() {
		// The stored array itself is returned, so changes a caller makes to it show up in this
		// message.
		return payloadData;
	}

	/**
	 * 设置实际要传输的二进制数据
	 * @param data: 二进制数据数组 
	 */
	public final void setPayloadData(byte[] data) {
		payloadData = data;
	}

	/**
	 * 返回表示信息地址的字符串 
	 * @return 表示信息地址的字符串
	 */
	public final String getAddress() {
		return this.address;
	}

	/**
	 * 设置要发送的信息地址
	 * @param addr 表示信息地址的字符串 
	 */
	public final void setAddress(String addr) {
		this.address = addr;
	}

	/**
	 * 返回信息传输的时间戳
	 * @return 时间戳
	 */
	public final Date getTimestamp() {
		// A new Date is built on each call, so changing the returned object leaves the stored time
		// unchanged.
		return new Date(this.timestamp);
	}

	
	
	
	

}
