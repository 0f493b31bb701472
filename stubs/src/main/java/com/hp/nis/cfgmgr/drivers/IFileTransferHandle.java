// Stands in for the host's interface of this name: a handle on a secure file transfer channel.
package com.hp.nis.cfgmgr.drivers;

public interface IFileTransferHandle {
}
