// Stand-in for the app's socket.io message server (the real one can't be had here).
// Usage: node server.js PORT. Answers "join" {token} with "joined" {token}; sends each JSON line of
// standard input ({roomId, msgId, message: {type, ...}}) as a "message" to the joined clients;
// prints each "confirmRecept" it receives.
const io = require('socket.io')(Number(process.argv[2]));
const readline = require('readline');

io.on('connection', (socket) => {
  socket.on('join', (data) => {
    socket.join('joined');
    console.log('join ' + JSON.stringify(data));
    socket.emit('joined', data);
  });
  socket.on('confirmRecept', (data) => console.log('confirmRecept ' + JSON.stringify(data)));
  socket.on('disconnect', () => console.log('disconnect'));
});

readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (line.trim()) {
    io.to('joined').emit('message', JSON.parse(line));
  }
});
console.log('listening ' + process.argv[2]);
