-- The XMPP server of the app's host, Debian's prosody, on this machine only.
-- stubs/servers.sh fills in RUN (a fresh folder per run) and starts it.
daemonize = false
pidfile = "RUN/prosody.pid"
data_path = "RUN/data"
log = { info = "RUN/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5334 }
modules_enabled = { "roster", "saslauth", "tls", "disco", "ping", "register", "presence", "message" }
modules_disabled = { "posix", "s2s" }
allow_registration = true
min_seconds_between_registrations = 0
registration_throttle_max = 1000
c2s_require_encryption = true
authentication = "internal_hashed"
ssl = { key = "RUN/securechat.key", certificate = "RUN/securechat.crt" }
VirtualHost "securechat.example"
