// Stand-in for the chat app's own backend, which can't be had: every endpoint that ApiInterface names,
// under /conversation/, with its state in memory, and socket.io for presence and live messages.
// Usage: node server.js [port]   (0 or none takes a free port; the port taken is printed)
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');
const Busboy = require('busboy');
const { Server } = require('socket.io');

const BASE = '/conversation/';
const PAGE = 10;
const MAN = 'مرد';
const WOMAN = 'زن';
const DAY = 24 * 3600 * 1000;
const PLANS = { sub_1: 31, sub_6: 180, sub_20: 365 };

const users = new Map();      // id -> user
const rooms = new Map();      // room name -> room
const files = new Map();      // chat file name -> Buffer
const pictures = new Map();   // profile picture name -> Buffer
const likes = [];             // { id, from, to }
const blocks = [];            // { id, from, to }
const reports = [];
const sockets = new Map();    // user id -> Set of sockets
let nextUser = 1, nextRoom = 1000, nextMessage = 1, nextRow = 1;

const now = () => Date.now();
const pad = (n) => String(n).padStart(2, '0');
const date = (t) => { const d = new Date(t); return `${d.getFullYear()}/${pad(d.getMonth() + 1)}/${pad(d.getDate())}`; };
const time = (t) => { const d = new Date(t); return `${pad(d.getHours())}:${pad(d.getMinutes())}`; };
const page = (list, p) => { const n = Math.max(1, parseInt(p, 10) || 1); return list.slice((n - 1) * PAGE, n * PAGE); };
const online = (id) => (sockets.get(id) || new Set()).size > 0 ? 1 : 0;
const subscribed = (u) => u.subUntil > now();

function picture(base, u) {
  return u.profile || `${base}profile/${u.gender === MAN ? 'man.png' : 'woman.png'}`;
}

function account(u) {
  return { status: true, token: u.token, id: u.id, username: u.username, profile: u.profile, bio: u.bio,
    gender: u.gender, age: u.age, city: u.city, state: u.state, device_id: u.deviceId };
}

function card(base, u) {
  return { id: u.id, username: u.username, profile: picture(base, u), age: u.age, city: u.city, online: online(u.id) };
}

function lastVisit(u) {
  if (online(u.id)) return '0 sec';
  const s = Math.floor((now() - u.lastVisit) / 1000);
  if (s < 60) return `${s} sec`;
  if (s < 3600) return `${Math.floor(s / 60)} min`;
  if (s < 86400) return `${Math.floor(s / 3600)} hour`;
  return `${Math.floor(s / 86400)} day`;
}

// A room keeps its two users as sides "1" and "2"; "type" is the caller's side
function side(room, userId) {
  return room.users[0] === userId ? '1' : '2';
}

function roomOf(a, b) {
  for (const r of rooms.values()) if (r.users.includes(a) && r.users.includes(b)) return r;
  return null;
}

function visible(room, type) {
  return room.messages.filter((m) => !m.hidden.includes(type));
}

function row(m) {
  return { id: m.id, my_id: m.my_id, user_id: m.user_id, room: m.room, message: m.message, time: time(m.at),
    data: date(m.at), file_name: m.file_name, gallery: m.gallery, id_replay: m.id_replay,
    title_replay: m.title_replay, message_replay: m.message_replay, seen: m.seen };
}

function emitTo(userId, event, data) {
  for (const s of sockets.get(userId) || []) s.emit(event, data);
}

function blocked(from, to) {
  return blocks.some((b) => b.from === from && b.to === to);
}

// Stores a message of f (the form) in its room and sends it live to the other user
function addMessage(f, fileName) {
  const room = rooms.get(f.room);
  if (!room || !room.users.includes(f.my_id) || !room.users.includes(f.user_id)) return { status: false, message: 'گفتگو پیدا نشد' };
  if (blocked(f.user_id, f.my_id)) return { status: false, message: 'شما مسدود شده‌اید' };
  const m = { id: String(nextMessage++), my_id: f.my_id, user_id: f.user_id, room: f.room, message: f.message || '',
    file_name: fileName || '', gallery: f.gallery || '', id_replay: f.id_replay || '0', title_replay: f.title_replay || '',
    message_replay: f.message_replay || '', seen: 1, at: now(), hidden: [] };
  room.messages.push(m);
  room.deleted = [];
  emitTo(f.user_id, 'chat', row(m));
  return { status: true, id: m.id, url: fileName || '' };
}

function userSearch(base, list) {
  return { status: true, product: list.map((u) => card(base, u)) };
}

function ageIn(u, f) {
  const age = parseInt(u.age, 10);
  const lo = f.age_start ? parseInt(f.age_start, 10) : 0;
  const hi = f.age_end ? parseInt(f.age_end, 10) : 1000;
  return age >= lo && age <= hi;
}

function search(f) {
  let list = [...users.values()].filter((u) => ageIn(u, f));
  if (f.gender) list = list.filter((u) => u.gender === f.gender);
  switch (f.type) {
    case 'city': list = list.filter((u) => u.city === f.city); break;
    case 'nazdik': {
      const states = new Set([...users.values()].filter((u) => u.city === f.city).map((u) => u.state));
      list = list.filter((u) => states.has(u.state));
      break;
    }
    case 'online': list = list.filter((u) => online(u.id)); break;
    case 'order': if (f.city) list = list.filter((u) => u.city === f.city); break;
    default: break; // random, all
  }
  return list.sort((a, b) => Number(b.id) - Number(a.id));
}

function byToken(token) {
  for (const u of users.values()) if (u.token === token) return u;
  return null;
}

const routes = {
  'get_domin.php': (f, base) => ({ status: true, url: base.slice(0, -BASE.length + 1) }),

  'user/login': (f) => {
    const u = [...users.values()].find((x) => x.androidId === f.android_id);
    return u ? account(u) : { status: false, message: 'حسابی برای این دستگاه نیست' };
  },
  'user/register': (f) => {
    if (!f.android_id) return { status: false, message: 'شناسه‌ی دستگاه نیامده است' };
    if ([...users.values()].some((x) => x.androidId === f.android_id)) return { status: false, message: 'این دستگاه قبلا ثبت نام کرده است' };
    const u = { id: String(nextUser++), token: crypto.randomBytes(16).toString('hex'), androidId: f.android_id,
      packagename: f.packagename, username: f.username || '', gender: f.gender || '', age: f.age || '', city: f.city || '',
      state: f.state || '', bio: '', profile: '', deviceId: '', subUntil: 0, push: 1, lastVisit: now(), muted: new Set() };
    users.set(u.id, u);
    return account(u);
  },
  'user/update_profile': (f) => {
    const u = byToken(f.token);
    if (!u) return { status: false, message: 'کاربر پیدا نشد' };
    for (const k of ['username', 'profile', 'gender', 'age', 'city', 'state', 'bio']) if (f[k] !== undefined) u[k] = f[k];
    return { status: true, message: 'ذخیره شد' };
  },
  'user/get_info': (f, base) => {
    const u = users.get(f.id);
    if (!u) return { status: false, message: 'کاربر پیدا نشد' };
    return { ...account(u), token: undefined, device_id: undefined, profile: picture(base, u), data: lastVisit(u) };
  },
  'user/set_device_id': (f) => {
    const u = byToken(f.token);
    if (u) u.deviceId = f.device_id;
    return { status: !!u };
  },
  'user/get_subscription': (f) => {
    const u = byToken(f.token);
    if (!u) return { status: false, message: 'کاربر پیدا نشد' };
    if (f.push !== undefined) u.push = parseInt(f.push, 10);
    return { status: true, subscription: subscribed(u) ? `${Math.ceil((u.subUntil - now()) / DAY)} روز` : '' };
  },
  'user/set_subscription': (f) => {
    const u = byToken(f.token);
    const days = PLANS[f.product_id];
    if (!u || !days) return { status: false, message: 'اشتراک پیدا نشد' };
    u.subUntil = Math.max(now(), u.subUntil) + days * DAY;
    return { status: true, message: 'اشتراک فعال شد' };
  },
  'user/get_search': (f, base) => userSearch(base, page(search(f), f.page)),
  'user/get_search_online': (f, base) => userSearch(base, search({ ...f, type: 'online' })),
  'user/get_search_user': (f, base) => userSearch(base,
    [...users.values()].filter((u) => f.username && u.username.includes(f.username))),
  'user/get_last_visit': (f) => {
    const u = users.get(f.user_id);
    return u ? { status: true, data: lastVisit(u) } : { status: false, message: 'کاربر پیدا نشد' };
  },

  'room/get_vip': (f, base) => ({ status: true, product: page([...users.values()].filter(subscribed), f.page).map((u) => card(base, u)) }),
  'room/set_chat': (f) => {
    if (!users.has(f.my_id) || !users.has(f.user_id) || f.my_id === f.user_id) return { status: false, message: 'کاربر پیدا نشد' };
    if (blocked(f.user_id, f.my_id)) return { status: false, message: 'شما مسدود شده‌اید' };
    let room = roomOf(f.my_id, f.user_id);
    if (!room) {
      const n = nextRoom++;
      room = { id: String(n), room: `room_${n}`, users: [f.my_id, f.user_id], messages: [], deleted: [] };
      rooms.set(room.room, room);
    }
    room.deleted = room.deleted.filter((t) => t !== side(room, f.my_id));
    return { status: true, room: room.room, type: side(room, f.my_id) };
  },
  'room/get_user_chat': (f, base) => {
    const mine = [...rooms.values()].filter((r) => r.users.includes(f.my_id) && !r.deleted.includes(side(r, f.my_id)));
    const list = mine.map((r) => {
      const type = side(r, f.my_id);
      const other = users.get(r.users.find((x) => x !== f.my_id));
      const shown = visible(r, type);
      const last = shown[shown.length - 1];
      return { id: r.id, user_id: other.id, username: other.username, profile: picture(base, other),
        message: last ? (last.file_name || last.message) : '', data: last ? date(last.at) : '',
        unseen: shown.filter((m) => m.user_id === f.my_id && m.seen === 1).length, online: online(other.id),
        vip: subscribed(other) ? 1 : 0, room: r.room, type, at: last ? last.at : 0 };
    }).sort((a, b) => b.at - a.at);
    return { status: true, product: page(list, f.page) };
  },
  'room/update_push_chat': (f) => {
    const u = users.get(f.my_id);
    if (!u) return { status: false, message: 'کاربر پیدا نشد' };
    if (u.muted.has(f.user_id)) { u.muted.delete(f.user_id); return { status: true, message: 'اعلان گفتگو روشن شد' }; }
    u.muted.add(f.user_id);
    return { status: true, message: 'گفتگو بی‌صدا شد' };
  },
  'room/update_last_visit': (f) => {
    const u = users.get(f.my_id);
    if (u) u.lastVisit = now();
    return { status: !!u };
  },

  get_chat: (f) => {
    const room = rooms.get(f.room);
    if (!room) return { status: false, message: 'گفتگو پیدا نشد' };
    return { status: true, product: page(visible(room, f.type).reverse(), f.page).map(row) };
  },
  type_chat: (f) => addMessage(f, ''),
  update_seen: (f) => {
    const m = (rooms.get(f.room) || { messages: [] }).messages.find((x) => x.id === f.id);
    if (m) m.seen = 2;
    return { status: !!m };
  },
  edit_message: (f) => {
    const m = (rooms.get(f.room) || { messages: [] }).messages.find((x) => x.id === f.id);
    if (m) m.message = f.message;
    return { status: !!m };
  },
  remove_item: (f) => {
    const room = rooms.get(f.room);
    const i = room ? room.messages.findIndex((x) => x.id === f.id) : -1;
    if (i >= 0) room.messages.splice(i, 1);
    return { status: i >= 0 };
  },
  delete_history: (f) => {
    const room = rooms.get(f.room);
    if (!room) return { status: false, message: 'گفتگو پیدا نشد' };
    for (const m of room.messages) if (!m.hidden.includes(f.type)) m.hidden.push(f.type);
    return { status: true };
  },
  delete_chat: (f) => {
    const room = rooms.get(f.room);
    if (!room) return { status: false, message: 'گفتگو پیدا نشد' };
    routes.delete_history(f);
    if (!room.deleted.includes(f.type)) room.deleted.push(f.type);
    return { status: true };
  },
  delete_file: (f) => ({ status: files.delete(f.file_name) }),

  'like/set_like': (f) => {
    if (!users.has(f.my_id) || !users.has(f.user_id) || f.my_id === f.user_id) return { status: false, message: 'کاربر پیدا نشد' };
    if (!likes.some((l) => l.from === f.my_id && l.to === f.user_id)) likes.push({ id: String(nextRow++), from: f.my_id, to: f.user_id });
    return { status: true, message: 'لایک شد' };
  },
  'like/remove_like': (f) => {
    const i = likes.findIndex((l) => l.from === f.my_id && l.to === f.user_id);
    if (i >= 0) likes.splice(i, 1);
    return { status: i >= 0, message: 'لایک برداشته شد' };
  },
  'like/get_mylike': (f) => ({ status: likes.some((l) => l.from === f.my_id && l.to === f.user_id) }),
  'like/get_like': (f, base) => ({ status: true, product: page(likes.filter((l) => l.to === f.my_id), f.page)
    .map((l) => ({ id: l.id, user_id: l.from, username: users.get(l.from).username, profile: picture(base, users.get(l.from)) })) }),
  'like/get_count_like': (f) => ({ status: true, user_count: likes.filter((l) => l.to === f.my_id).length }),
  // Someone of the other gender, who has not yet, likes this user
  'like/set_like_main': (f) => {
    const other = f.gender === MAN ? WOMAN : MAN;
    const u = [...users.values()].find((x) => x.gender === other && x.id !== f.user_id
      && !likes.some((l) => l.from === x.id && l.to === f.user_id));
    if (!u) return { status: false };
    likes.push({ id: String(nextRow++), from: u.id, to: f.user_id });
    return { status: true };
  },

  'block/set_block': (f) => {
    if (!users.has(f.user_id) || f.my_id === f.user_id) return { status: false, message: 'کاربر پیدا نشد' };
    if (!blocked(f.my_id, f.user_id)) blocks.push({ id: String(nextRow++), from: f.my_id, to: f.user_id });
    return { status: true, message: 'کاربر مسدود شد' };
  },
  'block/remove_block': (f) => {
    const i = blocks.findIndex((b) => b.from === f.my_id && b.to === f.user_id);
    if (i >= 0) blocks.splice(i, 1);
    return { status: i >= 0, message: 'کاربر از لیست سیاه خارج شد' };
  },
  'block/get_block': (f, base) => ({ status: true, product: page(blocks.filter((b) => b.from === f.my_id), f.page)
    .map((b) => ({ id: b.id, user_id: b.to, username: users.get(b.to).username, profile: picture(base, users.get(b.to)) })) }),
  'block/get_count_block': (f) => ({ status: true, user_count: blocks.filter((b) => b.from === f.my_id).length }),
  'report/report': (f) => {
    if (!users.has(f.user_id)) return { status: false, message: 'کاربر پیدا نشد' };
    reports.push({ from: f.my_id, to: f.user_id, room: f.room, at: now() });
    return { status: true, message: 'گزارش ثبت شد' };
  },
};

// Multipart uploads: upload_file (a chat file) and upload_file.php (a profile picture)
const uploads = {
  upload_file: (f, file) => {
    let name = path.basename(file.name || 'file');
    while (files.has(name)) name = `${nextRow++}_${name}`;
    const answer = addMessage(f, name);
    if (answer.status) files.set(name, file.data);
    return answer;
  },
  'upload_file.php': (f, file, base) => {
    const u = users.get(f.id);
    if (!u) return { status: false, message: 'کاربر پیدا نشد' };
    const name = `${u.id}_${nextRow++}${path.extname(file.name || '') || '.jpg'}`;
    pictures.set(name, file.data);
    u.profile = `${base}profile/${name}`;
    return { status: true, url: u.profile };
  },
};

function readForm(req, done) {
  const type = req.headers['content-type'] || '';
  if (type.startsWith('multipart/form-data')) {
    const fields = {};
    const file = { name: '', data: Buffer.alloc(0) };
    const bb = Busboy({ headers: req.headers });
    // Retrofit's Gson converter sends each @Part String as JSON
    bb.on('field', (k, v, info) => { fields[k] = info.mimeType === 'application/json' ? JSON.parse(v) : v; });
    bb.on('file', (k, stream, info) => {
      const parts = [];
      file.name = info.filename;
      stream.on('data', (d) => parts.push(d));
      stream.on('end', () => { file.data = Buffer.concat(parts); });
    });
    bb.on('close', () => done(Object.fromEntries(Object.entries(fields).map(([k, v]) => [k, String(v)])), file));
    req.pipe(bb);
    return;
  }
  const chunks = [];
  req.on('data', (d) => chunks.push(d));
  req.on('end', () => done(Object.fromEntries(new URLSearchParams(Buffer.concat(chunks).toString())), null));
}

function send(res, code, body, type) {
  res.writeHead(code, { 'Content-Type': type });
  res.end(body);
}

const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://host');
  if (!url.pathname.startsWith(BASE)) return send(res, 404, 'not found', 'text/plain');
  const route = decodeURIComponent(url.pathname.slice(BASE.length));
  const base = `http://${req.headers.host}${BASE}`;
  if (req.method === 'GET') {
    if (route === 'privacy') return send(res, 200, '<html><body>حریم خصوصی: داده‌ها فقط برای گفتگو نگه داشته می‌شوند.</body></html>', 'text/html; charset=utf-8');
    if (route === 'get_domin.php') return send(res, 200, JSON.stringify(routes[route]({}, base)), 'application/json');
    if (route === 'profile/man.png' || route === 'profile/woman.png') {
      return send(res, 200, fs.readFileSync(path.join(__dirname, path.basename(route))), 'image/png');
    }
    const stored = route.startsWith('files/') ? files.get(route.slice(6))
      : route.startsWith('profile/') ? pictures.get(route.slice(8)) : undefined;
    return stored ? send(res, 200, stored, 'application/octet-stream') : send(res, 404, 'not found', 'text/plain');
  }
  readForm(req, (f, file) => {
    const handler = file ? uploads[route] : routes[route];
    if (!handler) return send(res, 404, JSON.stringify({ status: false, message: 'not found' }), 'application/json');
    send(res, 200, JSON.stringify(file ? handler(f, file, base) : handler(f, base)), 'application/json');
  });
});

// socket.io-client 2.x takes the URL's path, /conversation/, as the namespace
const io = new Server(server, { allowEIO3: true });
io.of(/^\/conversation\/?$/).on('connection', (socket) => {
  socket.on('nickname', (id) => {
    const userId = String(id);
    if (!users.has(userId)) return;
    socket.data.userId = userId;
    if (!sockets.has(userId)) sockets.set(userId, new Set());
    sockets.get(userId).add(socket);
    socket.broadcast.emit('connect_user', { id: userId });
  });
  socket.on('disconnect', () => {
    const userId = socket.data.userId;
    if (!userId) return;
    const mine = sockets.get(userId);
    mine.delete(socket);
    if (mine.size === 0) {
      users.get(userId).lastVisit = now();
      socket.nsp.emit('disconnect_user', { id: userId });
    }
  });
});

server.listen(parseInt(process.argv[2] || '0', 10), '127.0.0.1', () => {
  console.log(server.address().port);
});
