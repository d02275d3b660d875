-- Last activity (XEP-0012) for the app's XMPP server in tests, our own module, enabled by
-- stubs/prosody.cfg.lua in place of prosody's "lastactivity": it answers a jabber:iq:last query
-- about a user of this host to any other user, where prosody's module answers only a contact
-- subscribed to the user's presence (the app never subscribes). start.sh installs it with the config.
local st = require "util.stanza";
local jid_split = require "util.jid".split;

module:add_feature("jabber:iq:last");

local gone = {};   -- username -> time and status of the user's last unavailable presence

module:hook("pre-presence/bare", function(event)
	local stanza = event.stanza;
	if not stanza.attr.to and stanza.attr.type == "unavailable" then
		gone[event.origin.username] = { t = os.time(), s = stanza:get_child_text("status") };
	end
end, 10);

module:hook("iq-get/bare/jabber:iq:last:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local last = gone[jid_split(stanza.attr.to) or origin.username];
	local seconds = last and string.format("%d", os.difftime(os.time(), last.t)) or "0";
	origin.send(st.reply(stanza):tag("query", { xmlns = "jabber:iq:last", seconds = seconds }):text(last and last.s or ""));
	return true;
end);
