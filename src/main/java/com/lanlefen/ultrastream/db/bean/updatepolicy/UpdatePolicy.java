/*
 * Top-level Gson wrapper whose UpdatePolicy list holds each request/response policy entry.
 */
package com.lanlefen.ultrastream.db.bean.updatepolicy;

import java.util.List;

public class UpdatePolicy {

	private List<UpdatePolicyBean> UpdatePolicy;

	public List<UpdatePolicyBean> getUpdatePolicy() {
		return UpdatePolicy;
	}

	public void setUpdatePolicy(List<UpdatePolicyBean> UpdatePolicy) {
		this.UpdatePolicy = UpdatePolicy;
	}
}
