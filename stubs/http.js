// Stand-in for the egress-IP service that --http reads and for the service that --http-pool-post posts to:
// answers every request with 200 and the caller's address as plain text, and prints a line a request.
// Usage: node stubs/http.js PORT
const http = require('http');

const port = Number(process.argv[2]);
http.createServer((req, res) => {
  let length = 0;
  req.on('data', (chunk) => { length += chunk.length; });
  req.on('end', () => {
    console.log(`${req.method} ${req.url} authorization=${req.headers.authorization} `
      + `content-type=${req.headers['content-type']} body=${length} bytes`);
    res.writeHead(200, { 'Content-Type': 'text/plain' });
    res.end(req.socket.remoteAddress);
  });
}).listen(port, '127.0.0.1', () => console.log(`HTTP stand-in on 127.0.0.1:${port}`));
