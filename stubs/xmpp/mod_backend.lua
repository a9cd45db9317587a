-- What the app's XMPP server did beside routing: the alias domains, the fan-out of
-- <groupId>@broadcast.<domain> to the group's members (asked of the backend), the record of every
-- <fenlalor> body at the backend, and XEP-0013 offline message retrieval (fetch, purge).
local http = require "net.http";
local st = require "util.stanza";
local jid = require "util.jid";

local host = module.host;
local backend = module:get_option_string("stub_backend");
local aliases = module:get_option_array("stub_aliases", {});
local offline = module:open_store("offline", "archive");
local OFFLINE = "http://jabber.org/protocol/offline";

local function unalias(h)
	for _, a in ipairs(aliases) do
		if h == a then return host; end
		if h:sub(-#a - 1) == "." .. a then return h:sub(1, -#a - 1) .. host; end
	end
	return h;
end

local function outgoing(event)
	local origin, stanza = event.origin, event.stanza;
	local node, to_host, resource = jid.split(stanza.attr.to);
	if not to_host then return; end
	if unalias(to_host) ~= to_host then
		stanza.attr.to = jid.join(node, unalias(to_host), resource);
		prosody.core_post_stanza(origin, stanza, true);
		return true;
	end
	local body = stanza:get_child_text("body");
	if body and body:find("<fenlalor", 1, true) then
		http.request(backend .. "record", {
			headers = { ["Content-Type"] = "application/x-www-form-urlencoded" };
			body = http.formencode({ from = origin.username, to = stanza.attr.to, body = body });
		}, function() end);
	end
	if node and to_host == "broadcast." .. host then
		http.request(backend .. "members/" .. http.urlencode(node), nil, function(text, code)
			if code ~= 200 then return; end
			for member in text:gmatch("[^\n]+") do
				if member ~= origin.username then
					local copy = st.clone(stanza);
					copy.attr.to = member .. "@" .. host;
					module:send(copy);
				end
			end
		end);
		return true;
	end
end
module:hook("pre-message/bare", outgoing, 10);
module:hook("pre-message/full", outgoing, 10);

-- Smack sends fetch and purge both as type "get".
local function retrieval(event)
	local origin, request = event.origin, event.stanza.tags[1];
	if request:get_child("fetch") then
		for id, message in offline:find(origin.username) do
			message.attr.to = origin.full_jid;
			origin.send(message:tag("offline", { xmlns = OFFLINE }):tag("item", { node = id }):up():up());
		end
	end
	if request:get_child("purge") then offline:delete(origin.username); end
	origin.send(st.reply(event.stanza));
	return true;
end
module:hook("iq-get/self/" .. OFFLINE .. ":offline", retrieval);
module:hook("iq-set/self/" .. OFFLINE .. ":offline", retrieval);
module:add_feature(OFFLINE);
