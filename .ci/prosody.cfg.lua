-- XMPP server for the app's tests and its start: localhost only, plain c2s on 5222.
-- .ci/prosody creates the folders below, registers the accounts and starts it.
run_as_root = true
pidfile = "/tmp/zenvivio-prosody/prosody.pid"
data_path = "/tmp/zenvivio-prosody/data"
certificates = "/tmp/zenvivio-prosody/certs"
log = { info = "/tmp/zenvivio-prosody/prosody.log" }

admins = { "admin@localhost" }
modules_enabled = { "roster"; "saslauth"; "disco"; "presence"; "message"; "iq"; "ping"; "announce" }
modules_disabled = { "s2s"; "tls"; "dialback"; "s2s_auth_certs" }

interfaces = { "127.0.0.1" }
c2s_interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
legacy_ssl_ports = { }
c2s_direct_tls_ports = { }
s2s_direct_tls_ports = { }

c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
allow_registration = false

VirtualHost "localhost"
