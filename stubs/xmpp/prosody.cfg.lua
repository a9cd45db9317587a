-- Prosody for the stubs. stubs/start runs it with STUBS_ROOT (the project root), STUB_IP (the address) and
-- STUB_RUN (target/stubs) set; its state (accounts, offline messages) and log go to STUB_RUN.
local run = ENV_STUB_RUN .. "/"

run_as_root = true
data_path = run .. "xmpp"
log = { info = run .. "prosody.log" }
certificates = run
plugin_paths = { ENV_STUBS_ROOT .. "/stubs/xmpp" }

modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "offline", "backend" }
modules_disabled = { "s2s" }
c2s_ports = { 5222 }
interfaces = { ENV_STUB_IP }
c2s_require_encryption = true
authentication = "internal_hashed"
storage = "internal"

-- The other names the app gives the same server; mod_backend maps them onto the VirtualHost.
stub_aliases = { "xmpp.example", "openfire.chat.example", "openfire.helpdesk.example", "openfire.example" }
stub_backend = "http://" .. ENV_STUB_IP .. "/stub/"

VirtualHost "openfire.medcloud.example"
	ssl = { key = run .. "stub.key", certificate = run .. "stub.crt" }
