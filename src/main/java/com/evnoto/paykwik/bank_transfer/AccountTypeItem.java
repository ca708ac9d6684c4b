/*
 * Holds the display name of one account type offered for a bank transfer.
 */
package com.evnoto.paykwik.bank_transfer;

public class AccountTypeItem {
	private String name;

	public AccountTypeItem(String name) {
		super();
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
