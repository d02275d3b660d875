-- Prosody 0.12 (Debian bookworm) config for the app's XMPP server in tests, used by stubs/start.sh.
-- Domain im.example on 127.0.0.1:5222, STARTTLS required, in-band registration,
-- MUC at conference.im.example, stream management, last activity, ping.
-- start.sh copies it and mod_lastactivity_any.lua to /etc/prosody/im.example/ and runs prosody
-- in the foreground as user prosody.

interfaces = { "127.0.0.1" }          -- loopback only
c2s_ports = { 5222 }
c2s_require_encryption = true          -- STARTTLS required
plugin_paths = { "/etc/prosody/im.example" }   -- our mod_lastactivity_any

modules_enabled = {
	"roster";        -- rosters (Smack loads one at login)
	"saslauth";      -- SASL login
	"tls";           -- STARTTLS
	"disco";         -- service discovery (XEP-0030)
	"register";      -- in-band registration (XEP-0077)
	"smacks";        -- stream management (XEP-0198)
	"lastactivity_any"; -- last activity (XEP-0012), answered to any user of im.example
	"ping";          -- XMPP ping (XEP-0199)
}                    -- presence, message, iq and offline storage are loaded by prosody itself
modules_disabled = { "s2s" }           -- no federation, no port 5269

allow_registration = true              -- 127.0.0.1 is exempt from registration throttling
authentication = "internal_hashed"
storage = "internal"
data_path = "/var/lib/prosody"         -- start.sh empties this host's data on each fresh start
certificates = "/etc/prosody/certs"
log = { info = "*console" }            -- start.sh sends stdout to stubs/run/prosody.log

VirtualHost "im.example"
	ssl = {
		certificate = "/etc/prosody/certs/im.example.crt";
		key = "/etc/prosody/certs/im.example.key";
	}

Component "conference.im.example" "muc"
	restrict_room_creation = false     -- any local user may create rooms
