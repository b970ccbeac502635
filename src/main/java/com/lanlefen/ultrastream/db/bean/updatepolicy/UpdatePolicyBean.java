/*
 * Pairs one request descriptor with its list of response entries, which Gson fills through the
 * JSON keys "Req" and "Res".
 */
package com.lanlefen.ultrastream.db.bean.updatepolicy;

import java.util.List;

public class UpdatePolicyBean {

	private ReqBean Req;
	private List<ResBean> Res;

	public UpdatePolicyBean(){

	}

	public ReqBean getReq() {
		return Req;
	}

	public void setReq(ReqBean Req) {
		this.Req = Req;
	}

	public List<ResBean> getRes() {
		return Res;
	}

	public void setRes(List<ResBean> Res) {
		this.Res = Res;
	}

}
